/*
 * Shows a splash layout for at least SPLASH_DELAY milliseconds, then opens login, home, or a
 * rating screen for the first unrated past dispatch. When the user is logged in, a dispatch
 * request runs alongside the delay. jump() is called both by the delayed runnable and by the
 * request callback, and it goes on only once the request is no longer in progress, so whichever of
 * the two finishes last navigates. A launcher start onto a task that already has other activities
 * just finishes this one.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.responses.DispatchesResponse;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Milliseconds; used both as the posted delay and as the elapsed-time threshold in the
     * callbacks.
     */
    private static final int SPLASH_DELAY = 1200;
    private Handler handler;
    private Runnable jumpRunnable;

    private Call<DispatchesResponse> getUnratedDispatchesCall;
    /**
     * True while the dispatch request is pending; jump() returns without navigating while it is
     * set.
     */
    private boolean gettingDispatchesInProgress;
    private long startTimestamp;
    private List<Dispatch> unratedDispatches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the launcher starts the app while this activity isn't the task's root, it finishes
        // instead of running the splash again.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                Timber.w("SplashScreen Activity is not the root.  Finishing SplashScreenActivity instead of launching.");
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash_screen);
        // The request starts before the timer is posted, so gettingDispatchesInProgress is already
        // true if the timer fires first.
        loadDispatches();

        jumpRunnable = () -> jump();
        handler = new Handler();
        handler.postDelayed(jumpRunnable, SPLASH_DELAY);
        // The callbacks compare elapsed time with SPLASH_DELAY to know whether the timer already
        // tried to jump. Example: a response at 800 ms does nothing and the timer jumps at 1200
        // ms; a response at 1500 ms finds the timer already returned early, so the callback jumps
        // itself.
        startTimestamp = System.currentTimeMillis();
    }

    private void loadDispatches() {
        if (SubscriberPrefs.isLoggedIn()) {
            gettingDispatchesInProgress = true;
            getUnratedDispatchesCall = ServiceBuilder.getDispatchWS().getPastDispatches();
            getUnratedDispatchesCall.enqueue(new GetUnratedDispatchesCallback());
        }
    }

    @Override
    protected void onStop() {
        RetrofitCallHelper.cancelCalls(getUnratedDispatchesCall);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing the runnable keeps jump from running after the activity is destroyed.
            handler.removeCallbacks(jumpRunnable);
            handler = null;
        }
        super.onDestroy();
    }

    private void jump() {
        // isFinishing stops a second navigation after finish() has been called.
        if (isFinishing() || gettingDispatchesInProgress) {
            return;
        }

        Intent intent;

        if (SubscriberPrefs.isLoggedIn()) {
            // Only the first unrated dispatch is passed to the rating screen.
            if (!Util.isListEmpty(unratedDispatches)) {
                intent = new Intent(this, RateDispatchActivity.class);
                intent.putExtra("dispatch", unratedDispatches.get(0));
            } else {
                intent = new Intent(this, HomeActivity.class);
            }
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private class GetUnratedDispatchesCallback implements Callback<DispatchesResponse> {
        @Override
        public void onResponse(Call<DispatchesResponse> call, Response<DispatchesResponse> response) {
            // An error reported by handleError or a null body leaves unratedDispatches unset.
            if (!ErrorResponseHelper.handleError(SplashScreenActivity.this, response, false) && response.body() != null) {
                unratedDispatches = DispatchUtils.extractUnratedDispatches(response.body().getDispatches());
            }

            // Cleared whether or not dispatches were read, so jump is no longer blocked.
            gettingDispatchesInProgress = false;

            if (System.currentTimeMillis() - startTimestamp >= SPLASH_DELAY) {
                jump();
            }
        }

        @Override
        public void onFailure(Call<DispatchesResponse> call, Throwable t) {
            Timber.e(t);
            // A failure clears the flag and runs the same timing check, so the splash still moves
            // on without dispatch data.
            gettingDispatchesInProgress = false;

            if (System.currentTimeMillis() - startTimestamp >= SPLASH_DELAY) {
                jump();
            }
        }
    }
}
