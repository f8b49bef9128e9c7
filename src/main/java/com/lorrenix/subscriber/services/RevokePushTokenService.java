package com.lorrenix.subscriber.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.io.IOException;

import timber.log.Timber;

/**
 * It revokes the user's push token from the push notification server and clears the stored token.
 */
public class RevokePushTokenService extends IntentService {

    public RevokePushTokenService() {
        super("RevokePushTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the blocking execute() is allowed. No stored
        // token means there is nothing to revoke.
        String token = SubscriberPrefs.getPushToken();
        if (!TextUtils.isEmpty(token)) {
            try {
                if (ServiceBuilder.getPushNotificationWS()
                        .revokePushToken(token)
                        .execute().isSuccessful()) {
                    Timber.d("Push token revoked");
                }
            } catch (IOException e) {
                Timber.e(e);
            }
            // The local token is cleared whether the server call succeeded, failed or threw.
            SubscriberPrefs.putPushToken(null);
        }
        // The revoke call is sent with the session, so the session is cleared only now.
        SubscriberPrefs.logout();
    }
}
