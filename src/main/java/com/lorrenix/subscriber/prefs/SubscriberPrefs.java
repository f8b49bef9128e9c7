package com.lorrenix.subscriber.prefs;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;

/**
 * Saves in shared preferences the user's confidential info.
 */
public class SubscriberPrefs {
    private static final String AUTH_COOKIE = "AUTH_COOKIE";
    private static final String PUSH_TOKEN = "PUSH_TOKEN";
    private static final String SUBSCRIBER_ID = "SUBSCRIBER_ID";
    private static final String SUBSCRIBER_NUMBER = "SUBSCRIBER_NUMBER";
    private static final String MAINTENANCE_MARKETPLACE_OPENED = "maintenance_marketplace_opened";
    private static final String DISPATCH_ACTIVITY_OPENED = "dispatch_activity_opened";
    private static final String ACTIVITY_SURVEY_SHOWN = "activity_survey_shown";

    /**
     * @return true if the authentication cookie exists that means that the user is logged in.
     */
    public static boolean isLoggedIn() {
        // Logged in means a non-empty auth cookie is stored. logout() removes the cookie, and
        // getString then returns "" here.
        return !TextUtils.isEmpty(getAuthCookie());
    }

    /**
     * Save the authentication cookie that receives from the back end after log in.
     *
     * @param cookie the authentication cookie in string format.
     */
    public static void putAuthCookie(String cookie) {
        EncryptedPrefs.putString(AUTH_COOKIE, cookie);
    }

    /**
     * @return the authentication cookie.
     */
    public static String getAuthCookie() {
        return EncryptedPrefs.getString(AUTH_COOKIE);
    }

    /**
     * Save the firebase registration token that we use to identify the user in the push notifications server.
      * @param token the token.
     */
    public static void putPushToken(String token) {
        EncryptedPrefs.putString(PUSH_TOKEN, token);
    }

    /**
     * @return the firebase registration token.
     */
    public static String getPushToken() {
        return EncryptedPrefs.getString(PUSH_TOKEN);
    }

    /**
     * Sets the user id when log in.
      * @param id the user id.
     */
    public static void putSubscriberId(int id) {
        // Crashlytics gets the id before it is stored. logout() replaces it with a fixed marker.
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(id));
        EncryptedPrefs.putInt(SUBSCRIBER_ID, id);
    }

    /**
     * @return the user id.
     */
    public static int getSubscriberId() {
        return EncryptedPrefs.getInt(SUBSCRIBER_ID);
    }

    /**
     * Sets the user number when log in.
     *
     * @param number the user number.
     */
    public static void putSubscriberNumber(String number) {
        EncryptedPrefs.putString(SUBSCRIBER_NUMBER, number);
    }

    /**
     * @return the user number.
     */
    public static String getSubscriberNumber() {
        return EncryptedPrefs.getString(SUBSCRIBER_NUMBER);
    }

    /**
     * Logs out the user and clean the persisted preferences data.
     * It also resets the Crashlytics and the Analytics identifier and also clear the credit cards manager.
     */
    public static void logout() {
        // Passing null removes these string entries. The push token is left in place;
        // RevokePushTokenService reads it and clears it.
        EncryptedPrefs.putString(AUTH_COOKIE, null);
        EncryptedPrefs.putInt(SUBSCRIBER_ID, 0);
        EncryptedPrefs.putString(SUBSCRIBER_NUMBER, null);
        EncryptedPrefs.putBoolean(MAINTENANCE_MARKETPLACE_OPENED, false);
        EncryptedPrefs.putInt(DISPATCH_ACTIVITY_OPENED, 0);
        EncryptedPrefs.putBoolean(ACTIVITY_SURVEY_SHOWN, false);

        FirebaseCrashlytics.getInstance().setUserId(SuperConfig.CRASHLYTICS_NOT_LOGGED_IN_IDENTIFIER);
        AnalyticsHelper.getInstance().setIdentifier(null);
        CreditCardsSingleton.getInstance().clear();
    }

    /**
     * Record that the user has visited the maintenance marketplace.
     *
     * @param opened true if the user has visited the marketplace.
     */
    public static void putMaintenanceMarketplaceOpened(boolean opened) {
        EncryptedPrefs.putBoolean(MAINTENANCE_MARKETPLACE_OPENED, opened);
    }

    /**
     * @return true if the user has visited the maintenance marketplace.
     */
    public static boolean isMaintenanceMarketplaceOpened() {
        return EncryptedPrefs.getBoolean(MAINTENANCE_MARKETPLACE_OPENED);
    }

    /**
     * Increments the times the user has opened the dispatch log.
     * It will be used to decide if we will show an activity survey.
     */
    public static void putDispatchLogActivityOpened() {
        // An absent counter reads as 0, so the first call stores 1.
        int value = EncryptedPrefs.getInt(DISPATCH_ACTIVITY_OPENED);
        EncryptedPrefs.putInt(DISPATCH_ACTIVITY_OPENED, value + 1);
    }

    /**
     * @return true if the user has opened the dispatch log at least two times and no activity survey was shown yet.
     */
    public static boolean shouldShowActivitySurvey() {
        int value = EncryptedPrefs.getInt(DISPATCH_ACTIVITY_OPENED);
        // For example, after two opens the counter is 2, and this returns true until
        // putActivitySurveyShown(true). logout() resets both values, so it can return true again
        // after the next two opens.
        return value >= 2 && !isActivitySurveyShown();
    }

    /**
     * @return true if we showed an activity survey at the past.
     */
    public static boolean isActivitySurveyShown() {
        return EncryptedPrefs.getBoolean(ACTIVITY_SURVEY_SHOWN, false);
    }

    /**
     * Record that we have shown the user an activity survey to decide if we will do it again in the future.
     *
     * @param shown true if we have shown the survey.
     */
    public static void putActivitySurveyShown(boolean shown) {
        EncryptedPrefs.putBoolean(ACTIVITY_SURVEY_SHOWN, shown);
    }
}
