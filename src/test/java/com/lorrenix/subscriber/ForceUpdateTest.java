/*
 * Checks that launching the app goes on normally while the server sets no minimum client version.
 * Once a minimum above the app's version is set, launching must open the forced-update screen in a
 * fresh task. That screen's update button must open the app's store page.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenix.subscriber.activities.ForceUpdateActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J28 forced update: a refused client version opens ForceUpdateActivity. */
public class ForceUpdateTest extends AppTest {

    @Test
    public void refusedVersionOpensForceUpdateAndTheStore() throws Exception {
        login();
        // With no minimum the splash's call is answered and the app goes on to the rating.
        launch();
        // null accepts whatever screen starts first; with the version accepted, it must be the
        // rating.
        assertEquals(RateDispatchActivity.class.getName(), nextStarted(null).getComponent().getClassName());

        // A minimum of 9.9.9 is set on the server's side, above the app's version, so the next
        // launch is refused.
        stub.setMinClientVersion("9.9.9");
        launch();
        Intent update = nextStarted(ForceUpdateActivity.class);
        // Masking keeps only the two task flags, so the check passes whatever other flags are set
        // and fails if either of the two is missing.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                update.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        ForceUpdateActivity screen = start(update);
        visibleWithText(screen.getWindow().getDecorView(), screen.getString(R.string.update)).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorrenix.subscriber", store.getDataString());
    }

    /** Waits for the next started activity of the type (any type for null), skipping others. */
    private static Intent nextStarted(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent started;
            // Drains started activities until one matches. The ones it skips are taken off the
            // queue and will not be seen by later calls.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type == null || type.getName().equals(started.getComponent().getClassName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

}
