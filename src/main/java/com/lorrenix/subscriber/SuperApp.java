/*
 * Sets up app-wide services when the application process starts and keeps two activity counters up
 * to date through lifecycle callbacks, so other code can ask whether any screen is visible. The
 * counters are changed only by the callbacks registered in onCreate and are read through
 * isForeground and getCreatedActivities.
 */
package com.lorrenix.subscriber;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.helpers.NotificationHelper;
import com.lorrenix.subscriber.helpers.SuperActivityLifecycleCallbacks;
import com.lorrenix.subscriber.prefs.EncryptedPrefs;

import timber.log.Timber;

public class SuperApp extends Application {

    /**
     * Set in onCreate, so null before the application is created (e.g. in plain JVM code).
     */
    private static SuperApp instance;

    /**
     * Counts activities between onStart and onStop; isForeground reads it.
     */
    private int startedActivities;
    /**
     * Counts activities between onCreate and onDestroy, including stopped ones kept in the back
     * stack.
     */
    private int createdActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the initialisers below run, so getInstance already returns this
        // application while they execute.
        instance = this;
        Timber.plant(new Timber.DebugTree());
        FirebaseApp.initializeApp(this);
        EncryptedPrefs.init(this);
        AnalyticsHelper.init(this);
        NotificationHelper.createNotificationChannels(this);
        // Only activities created after this registration are counted. The callbacks run on the
        // main thread, so the plain int counters are only changed from there.
        registerActivityLifecycleCallbacks(new SuperActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                createdActivities++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                createdActivities--;
            }
        });
    }

    public static SuperApp getInstance() {
        return instance;
    }

    /**
     * When one activity opens another, the new one's onStart runs before the old one's onStop, so
     * the count does not drop to zero during the switch.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    public int getCreatedActivities() {
        return createdActivities;
    }
}
