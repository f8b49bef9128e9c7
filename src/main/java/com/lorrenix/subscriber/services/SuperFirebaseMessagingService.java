package com.lorrenix.subscriber.services;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.util.HashMap;

/**
 * Handles incoming push notifications and newly generated push tokens.
 */
public class SuperFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when push notification received. If the user is logged in, the push data is
     * handed to {@link HandlePushDispatchService}.
     *
     * @param remoteMessage a RemoteMessage object containing properties of the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Pushes that arrive while logged out are dropped.
        if (!SubscriberPrefs.isLoggedIn()) {
            return;
        }
        Intent intent = new Intent();
        // Copied into a HashMap because the extra must be Serializable, and
        // HandlePushDispatchService casts it back to HashMap.
        intent.putExtra("push_data", new HashMap<>(remoteMessage.getData()));
        HandlePushDispatchService.enqueueWork(this, intent);
    }

    /**
     * Called if the push token has been updated.
     *
     * @param firebaseRegistrationToken The new token.
     */
    @Override
    public void onNewToken(@NonNull String firebaseRegistrationToken) {
        super.onNewToken(firebaseRegistrationToken);
        Intent intent = new Intent();
        intent.putExtra("token", firebaseRegistrationToken);
        // The token update makes a blocking network call, so it is handed to a background job.
        UpdatePushTokenService.enqueueWork(this, intent);
    }
}
