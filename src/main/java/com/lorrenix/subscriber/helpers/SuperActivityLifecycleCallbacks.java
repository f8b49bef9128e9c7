/*
 * Activity lifecycle callbacks with empty paused, resumed and save-state handlers, leaving the
 * create, start, stop and destroy callbacks to implementers.
 */
package com.lorrenix.subscriber.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public interface SuperActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {

    @Override
    default void onActivityPaused(Activity activity) {

    }

    @Override
    default void onActivityResumed(Activity activity) {

    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
