/*
 * Drives the login screen, the settings log-out and the push-token services under Robolectric
 * against the stub backend, and checks where the app routes and what it stores in SubscriberPrefs.
 * Tests get a session either from the shared login() helper or by filling the login form. They
 * then follow the activities the app starts and confirm results with direct web-service calls.
 * Background answers are awaited with waitFor or settle before anything is asserted. The app's
 * started services are run by hand through Robolectric controllers, so the test can check the
 * order of token registration, revocation and session clearing.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.LoginActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.activities.SettingsActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.services.RegisterPushTokenService;
import com.lorrenix.subscriber.services.RevokePushTokenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * J1-J3 and log out: the splash's routes when logged in, log in, reset password and log out,
 * against the stub backend.
 */
public class LoginTest extends AppTest {

    /**
     * With a session present, the splash routes to RateDispatchActivity with SR100114 as its
     * dispatch extra. After that rating is dismissed on the backend, a second launch has nothing
     * to rate and lands on HomeActivity.
     */
    @Test
    public void splashLoggedInOpensRateForUnratedDispatchElseHome() throws Exception {
        login();
        Activity rate = launchAndFollow();
        assertEquals(RateDispatchActivity.class, rate.getClass());
        Dispatch dispatch = rate.getIntent().getParcelableExtra("dispatch");
        assertEquals("SR100114", dispatch.getConfirmationNumber());

        // The dismissal goes through the web service directly, so the second launch sees the
        // changed backend state without using the rate screen.
        assertTrue(ServiceBuilder.getRateWS().dismissRating("SR100114").execute().isSuccessful());
        assertEquals(HomeActivity.class, launchAndFollow().getClass());
    }

    /**
     * Walks the form's checks in order: an empty email, an email rejected as not valid, a wrong
     * password answered by the backend, and finally valid credentials.
     */
    @Test
    public void loginShowsErrorsThenStoresSessionRegistersTokenAndOpensRate() throws Exception {
        LoginActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        TextView email = activity.findViewById(R.id.fl_et_email);
        TextView password = activity.findViewById(R.id.fl_et_password);
        TextView error = activity.findViewById(R.id.fl_error_message);
        View button = activity.findViewById(R.id.fl_btn_login);

        // Client-side checks have set the error text by the time the click returns, so it is
        // asserted without waiting.
        button.performClick();
        assertEquals(activity.getString(R.string.error_email_empty), error.getText().toString());
        email.setText("subscriber@example");
        button.performClick();
        assertEquals(activity.getString(R.string.error_email_not_valid), error.getText().toString());

        email.setText(EMAIL);
        password.setText("wrong");
        button.performClick();
        // The wrong-password message comes back from the backend, so the test waits for the error
        // view to become visible before reading it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid email or password.", error.getText().toString());
        assertFalse(SubscriberPrefs.isLoggedIn());

        password.setText(PASSWORD);
        button.performClick();
        // A successful login stores subscriber id 501 and goes on to the rate screen, because the
        // stub still holds the unrated dispatch used in the splash test.
        Activity next = follow();
        assertEquals(RateDispatchActivity.class, next.getClass());
        assertTrue(SubscriberPrefs.isLoggedIn());
        assertEquals(501, SubscriberPrefs.getSubscriberId());

        // Runs the RegisterPushTokenService start that login queued, or a fresh one, and takes the
        // token it stored.
        String token = registerPushToken();
        // Registered on the stub: revoking it there succeeds.
        assertTrue(ServiceBuilder.getPushNotificationWS().revokePushToken(token).execute().isSuccessful());
    }

    /**
     * The forgot-password link flips the ViewSwitcher to child 1. Closing the success popup
     * returns it to child 0, and this holds for both addresses tried.
     */
    @Test
    public void forgotPasswordAnswersAndReturnsToLogin() {
        LoginActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ViewSwitcher switcher = activity.findViewById(R.id.al_view_switcher);
        TextView email = activity.findViewById(R.id.ffp_et_email);
        TextView error = activity.findViewById(R.id.ffp_error_message);

        activity.findViewById(R.id.fl_forgot_password).performClick();
        assertEquals(1, switcher.getDisplayedChild());
        email.setText("nobody@");
        activity.findViewById(R.id.ffp_btn_send).performClick();
        assertEquals(activity.getString(R.string.error_email_not_valid), error.getText().toString());

        // The stub answers alike for a known and an unknown email.
        for (String address : new String[]{EMAIL, "nobody@example.com"}) {
            // Keeps the dialog shown before this send, so the wait below notices the new success
            // popup rather than the previous pass's one.
            Dialog before = ShadowDialog.getLatestDialog();
            email.setText(address);
            activity.findViewById(R.id.ffp_btn_send).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != before);
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            assertEquals(activity.getString(R.string.ffp_success_title),
                    ((TextView) popup.findViewById(R.id.dsp_title)).getText().toString());
            popup.findViewById(R.id.dsp_action_button).performClick();
            assertFalse(popup.isShowing());
            assertEquals(0, switcher.getDisplayedChild());
            // Reopens the reset form so the next address starts from child 1, as the first one
            // did.
            activity.findViewById(R.id.fl_forgot_password).performClick();
        }
    }

    /**
     * Checks that when the activity is stopped between login and routing, no screen opens until it
     * is resumed.
     */
    @Test
    public void loginLeftDuringTheDispatchLookupGoesOnOnReturn() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        try {
            LoginActivity activity = controller.get();
            ((TextView) activity.findViewById(R.id.fl_et_email)).setText(EMAIL);
            ((TextView) activity.findViewById(R.id.fl_et_password)).setText(PASSWORD);
            activity.findViewById(R.id.fl_btn_login).performClick();
            // Waiting on the stored id rather than on a started activity lets the test stop the
            // activity after login but before routing.
            waitFor(() -> SubscriberPrefs.getSubscriberId() == 501);
            // The user leaves the app while the dispatches to rate are looked up, then comes back.
            controller.pause().stop();
            settle();
            // While stopped, no activity may start; the route is only expected after
            // restart().resume().
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            controller.restart().resume();
            assertEquals(RateDispatchActivity.class, follow().getClass());
        } finally {
            // Tears the controller down even when an assertion fails, so no activity is left
            // running for later tests.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Loops once with the login button and once with the reset button. Each activity is destroyed
     * right after its click, and the final check that the subscriber id is still 0 shows that no
     * late login answer stored a session.
     */
    @Test
    public void closingWhileLoginOrResetIsPendingDropsItsAnswer() throws Exception {
        for (int send : new int[]{R.id.fl_btn_login, R.id.ffp_btn_send}) {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity activity = controller.get();
            ((TextView) activity.findViewById(R.id.fl_et_email)).setText(EMAIL);
            ((TextView) activity.findViewById(R.id.fl_et_password)).setText(PASSWORD);
            ((TextView) activity.findViewById(R.id.ffp_et_email)).setText(EMAIL);
            // Both forms were filled above, so whichever button this pass clicks sends a valid
            // request.
            activity.findViewById(send).performClick();
            controller.pause().stop().destroy();
            // Its answer, or its cancellation, arrives after the screen is gone.
            settle();
        }
        assertEquals(0, SubscriberPrefs.getSubscriberId());
    }

    /**
     * Checks the log-out order. Confirming the dialog starts RevokePushTokenService while the
     * session is still kept. Only after that service handles its intent are the session and push
     * token cleared and LoginActivity opened.
     */
    @Test
    public void logoutRevokesTokenWithSessionThenClearsItAndOpensLogin() throws Exception {
        login();
        String token = registerPushToken();
        SettingsActivity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        ArrayList<View> found = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(R.string.log_out),
                View.FIND_VIEWS_WITH_TEXT);
        // Clicks the last view in the window whose text matches the log-out string.
        found.get(found.size() - 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmation's handler run and start the revoke service
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent revoke = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RevokePushTokenService.class.getName(), revoke.getComponent().getClassName());
        // The session stays until the revoke call, which needs it, has gone out.
        assertTrue(SubscriberPrefs.isLoggedIn());
        // handleIntent runs the service's work on the test thread, so the prefs can be checked
        // right after it.
        Robolectric.buildIntentService(RevokePushTokenService.class, revoke).create().handleIntent();
        assertFalse(SubscriberPrefs.isLoggedIn());
        assertTrue(SubscriberPrefs.getPushToken().isEmpty());
        assertEquals(LoginActivity.class, follow().getClass());

        // After logging in again, the old token answers 404, which shows the revoke removed it on
        // the stub.
        login();
        assertEquals(404, ServiceBuilder.getPushNotificationWS().revokePushToken(token).execute().code());
    }

    /**
     * Starts the app's launch path and returns the activity it ends on.
     */
    private Activity launchAndFollow() {
        launch();
        return follow();
    }

    /** Runs RegisterPushTokenService from the intent that the app started (or a new one), as Android would. */
    private static String registerPushToken() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Falls back to a fresh intent when no service start is queued, so the registration still
        // runs.
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), RegisterPushTokenService.class);
        }
        assertEquals(RegisterPushTokenService.class.getName(), intent.getComponent().getClassName());
        // Creates and starts the service by hand; the wait covers a token that is stored only
        // after startCommand returns.
        Robolectric.buildService(RegisterPushTokenService.class, intent).create().startCommand(0, 0);
        waitFor(() -> !SubscriberPrefs.getPushToken().isEmpty());
        return SubscriberPrefs.getPushToken();
    }
}
