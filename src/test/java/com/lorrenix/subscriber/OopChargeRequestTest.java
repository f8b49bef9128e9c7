/*
 * Exercises the out-of-pocket charge request screen for dispatch SR100107 through three entry
 * points: a Home list row's action button, the charge view on the overview's second tab, and an
 * overview launched with a dispatch_action extra. Each test logs in and reaches
 * OopChargeRequestActivity. It waits in loaded() until the total and decline button are shown,
 * then acts. It checks the activity's result code and reads the backend state back through
 * ServiceBuilder. The stub's billing rule can be swapped, as the accept test does, to decide
 * whether a card charge succeeds.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.entities.ChargeRequestDetails;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * J11: the pending out-of-pocket charge request of SR100107 ($450 less a $50 concession), accepted
 * from Home's row, declined from the overview, cashed out from a push.
 */
public class OopChargeRequestTest extends AppTest {

    /**
     * The one dispatch that every test reads and acts on.
     */
    private static final String SR = "SR100107";


    /**
     * The first accept is declined by the stub's default billing. After setBilling approves
     * exactly 40000 cents, the same flow succeeds, because $450 less the $50 concession is
     * $400.00, which is 40000 cents.
     */
    @Test
    public void acceptFromHomeRowAfterCardDeclined() throws Exception {
        login();
        HomeActivity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        RecyclerView list = home.findViewById(R.id.fa_recycler_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        row(list, SR).findViewById(R.id.id_btn_action).performClick();
        OopChargeRequestActivity oop = loaded(follow());
        assertEquals("$400.00", ((TextView) oop.findViewById(R.id.aocr_total)).getText().toString());

        // The card is declined: the error shows and the request stays pending.
        accept(oop);
        // The closed dialog marks the end of the failed attempt before the toast is read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(toast().startsWith("Your credit card was declined"));
        assertFalse(oop.isFinishing());

        // Approves only an amount of exactly 40000 cents, the $400.00 total shown, so any other
        // amount would still be declined.
        stub.setBilling((amountCents, card) -> amountCents == 40000);
        accept(oop);
        waitFor(oop::isFinishing);
        // The activity finishes with result code 100, and the dispatch moves to
        // SERVICE_RESOLUTION.
        assertEquals(100, shadowOf(oop).getResultCode());
        assertEquals("Charge accepted", toast());
        assertEquals(DispatchStatus.SERVICE_RESOLUTION, dispatch().getStatus());
    }

    /**
     * Choosing reason index 4, Other, makes the text field required. An empty submit shows the
     * input error, and only with text does the decline go through, recording require_input as its
     * action.
     */
    @Test
    public void declineFromOverviewNeedsTextForOther() throws Exception {
        login();
        DispatchOverviewActivity overview = start(new Intent(RuntimeEnvironment.getApplication(),
                DispatchOverviewActivity.class).putExtra("dispatch", dispatch()));
        ((TabLayout) overview.findViewById(R.id.ado_tab_layout)).getTabAt(1).select();
        // Forces a layout pass at 1080x1920 after the tab switch; the wait below still allows for
        // the charge view to appear later.
        layout(overview);
        waitFor(() -> overview.findViewById(R.id.fdo_oop_charge) != null
                && overview.findViewById(R.id.fdo_oop_charge).getVisibility() == View.VISIBLE);
        overview.findViewById(R.id.fdo_oop_charge).performClick();
        OopChargeRequestActivity oop = loaded(follow());

        oop.findViewById(R.id.aocr_decline_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner reasons = dialog.findViewById(R.id.dsp_spinner);
        reasons.setSelection(4);
        // Idling lets the spinner's posted selection callback run before the selection is read and
        // the form submitted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other", reasons.getSelectedItem().toString());
        dialog.findViewById(R.id.dsp_action_button).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dsp_input_error_message).getVisibility());

        ((EditText) dialog.findViewById(R.id.dsp_edit_text)).setText("Getting a second opinion");
        dialog.findViewById(R.id.dsp_action_button).performClick();
        waitFor(oop::isFinishing);
        assertEquals(100, shadowOf(oop).getResultCode());
        ChargeRequestDetails declined = chargeRequest();
        assertFalse(declined.isPending());
        assertEquals("require_input", declined.getDeclineReasonAction());
        // Feeding result code 100 back to the overview makes it finish, and the dispatch is then
        // in APPROVALS_REVIEW.
        shadowOf(overview).receiveResult(oop.getIntent(), 100, null);
        assertTrue(overview.isFinishing());
        assertEquals(DispatchStatus.APPROVALS_REVIEW, dispatch().getStatus());
    }

    /**
     * The overview is launched with dispatch_action 101 and starts OopChargeRequestActivity
     * straight away. The test builds that activity in stages so it can check that no action button
     * shows before the charge request loads.
     */
    @Test
    public void cashOutFromPush() throws Exception {
        login();
        DispatchOverviewActivity overview = start(new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class)
                .putExtra("dispatch", dispatch()).putExtra("dispatch_action", 101));
        // No action shows before the charge request has loaded (its answer waits for the looper).
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only create() runs here, so the buttons are checked before start and resume let the load
        // complete.
        ActivityController<OopChargeRequestActivity> created = Robolectric.buildActivity(OopChargeRequestActivity.class, next).create();
        for (int id : new int[]{R.id.aocr_accept_button, R.id.aocr_decline_button, R.id.aocr_cash_out_button}) {
            assertEquals(View.GONE, created.get().findViewById(id).getVisibility());
        }
        OopChargeRequestActivity oop = loaded(created.start().resume().get());
        View cashOut = oop.findViewById(R.id.aocr_cash_out_button);
        waitFor(() -> cashOut.getVisibility() == View.VISIBLE);
        cashOut.performClick();
        // Confirms the cash-out dialog, after which the request records cash_out as its decline
        // action.
        ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button).performClick();
        waitFor(oop::isFinishing);
        assertEquals(100, shadowOf(oop).getResultCode());
        assertEquals("cash_out", chargeRequest().getDeclineReasonAction());
        // The overview passes the change on to its caller and closes.
        shadowOf(overview).receiveResult(oop.getIntent(), 100, null);
        assertTrue(overview.isFinishing());
    }


    /**
     * Treats a non-empty total and a visible decline button as the sign that the charge request
     * has loaded, then casts the activity.
     */
    private static OopChargeRequestActivity loaded(Activity activity) {
        TextView total = activity.findViewById(R.id.aocr_total);
        View decline = activity.findViewById(R.id.aocr_decline_button);
        waitFor(() -> total.getText().length() > 0 && decline.getVisibility() == View.VISIBLE);
        return (OopChargeRequestActivity) activity;
    }

    /**
     * Opens the accept dialog, enters CVC 123 and submits; whether the charge succeeds depends on
     * the stub's billing rule.
     */
    private static void accept(OopChargeRequestActivity oop) {
        oop.findViewById(R.id.aocr_accept_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dsp_et_cvc)).setText("123");
        dialog.findViewById(R.id.dsp_action_button).performClick();
    }

    /**
     * Fetches the dispatch from the backend on each call, so status checks see changes the screens
     * made.
     */
    private static Dispatch dispatch() throws IOException {
        return ServiceBuilder.getDispatchWS().getDispatch(SR).execute().body();
    }

    /** The dispatch's newest charge request, as the app reads it. */
    private static ChargeRequestDetails chargeRequest() throws IOException {
        // Takes the first request of the first group; an empty list here would throw rather than
        // return null.
        return ServiceBuilder.getDispatchWS().getChargeRequests(SR).execute().body().get(0).getChargeRequests().get(0);
    }

    /**
     * Measures and lays out the whole window at exactly 1080x1920, so views shown after the tab
     * switch have been laid out.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Lays the list out 20000 px tall so rows beyond one screen height are bound too. It then
     * returns the first child whose confirmation-number text contains the given number, and fails
     * the test if none does.
     */
    private static View row(RecyclerView list, String confirmationNumber) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.id_confirmation_number);
            if (number != null && number.getText().toString().contains(confirmationNumber)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + confirmationNumber);
    }
}
