// Stand-in for Firebase Cloud Messaging (firebase-messaging): FCM is a Google service that
// cannot be reached here. A plain Service whose callbacks do nothing; nothing
// delivers messages to it here except a caller that invokes them directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }
}
