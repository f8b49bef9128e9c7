/*
 * Replaces the stored push token on the backend after Firebase rotates it, running the blocking
 * call on the JobIntentService worker thread.
 */
package com.lorrenix.subscriber.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.requests.UpdatePushTokenRequest;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.io.IOException;

import timber.log.Timber;

/**
 * Updates the user push token on the push notification server. This push token will later
 * be used to receive push notifications on the user's mobile phone.
 */
public class UpdatePushTokenService extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, UpdatePushTokenService.class, Codes.JOB_ID_UPDATE_PUSH_TOKEN, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String newToken = intent.getStringExtra("token");
        String oldToken = SubscriberPrefs.getPushToken();
        // An empty stored token means there is no registration to replace, and an equal token
        // needs no call. For example, stored "a" and new "a" returns here, while stored "a" and
        // new "b" goes on.
        if (TextUtils.isEmpty(oldToken) || oldToken.equals(newToken)) {
            return;
        }

        try {
            if (ServiceBuilder.getPushNotificationWS()
                    .updatePushToken(new UpdatePushTokenRequest(oldToken, newToken))
                    .execute().isSuccessful()) {
                Timber.d("Push token updated");
                // Only a successful update saves the new token. On an error response or an
                // IOException, the old token stays stored.
                SubscriberPrefs.putPushToken(newToken);
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
