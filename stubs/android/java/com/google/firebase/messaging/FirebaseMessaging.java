// Stand-in for Firebase Cloud Messaging (firebase-messaging): FCM is a Google service that
// cannot be reached here. Hands out one generated token per install, kept in the app's
// SharedPreferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final Context context;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        this.context = app.getApplicationContext();
    }

    /**
     * One instance per default FirebaseApp, which must already be initialized; a new default app
     * (e.g. a new test's application) gets a new instance.
     */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    /**
     * A finished task holding this install's token, made on first use.
     */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }
}
