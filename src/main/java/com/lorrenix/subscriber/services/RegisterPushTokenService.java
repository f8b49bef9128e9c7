/*
 * Registers the device's current Firebase messaging token with the backend and records the outcome
 * in SubscriberPrefs. onStartCommand starts an asynchronous token fetch, its success callback
 * sends the registration request, and that request's callbacks either store the token or clear it.
 * Every terminal callback ends with stopSelf().
 */
package com.lorrenix.subscriber.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorrenix.subscriber.entities.requests.RegisterPushTokenRequest;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Registers the user push token to the push notification server that will later send push notification
 * to the user's mobile phone.
 */
public class RegisterPushTokenService extends Service implements OnSuccessListener<String>,
        OnFailureListener, Callback<ResponseMessage> {
    /**
     * Set in onSuccess and read later in onResponse, so the token saved is the one that was sent
     * in the request.
     */
    private String token;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both listeners are this service: a failed fetch arrives in onFailure(Exception), while a
        // failed network call arrives in the Retrofit onFailure(Call, Throwable) overload.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(this)
                .addOnFailureListener(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onSuccess(String token) {
        this.token = token;
        ServiceBuilder.getPushNotificationWS()
                .registerPushToken(new RegisterPushTokenRequest(token))
                .enqueue(this);
    }

    @Override
    public void onResponse(@NonNull Call<ResponseMessage> call, @NonNull Response<ResponseMessage> response) {
        if (response.isSuccessful()) {
            Timber.d("Push token registered");
            SubscriberPrefs.putPushToken(token);
        } else {
            // A null value makes EncryptedPrefs write a null string, which SharedPreferences
            // treats as removing the key. getPushToken then returns its empty default, so
            // RevokePushTokenService and UpdatePushTokenService skip their server calls.
            SubscriberPrefs.putPushToken(null);
        }
        stopSelf();
    }

    @Override
    public void onFailure(@NonNull Call<ResponseMessage> call, @NonNull Throwable e) {
        Timber.e(e);
        SubscriberPrefs.putPushToken(null);
        stopSelf();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Timber.e(e);
        SubscriberPrefs.putPushToken(null);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
