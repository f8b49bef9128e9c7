/*
 * Pays the invoice of completed dispatch SR100112, reached from the past-appointments list, from
 * its Details tab, first while billing declines and then after `stub.setBilling` approves every
 * charge. The declined attempt must leave the overview open and show a toast. The approved attempt
 * turns the same dialog into a success state whose button opens the rating screen, finishes the
 * overview with result code 100 and leaves the server's customer total at zero. A fresh overview,
 * started with the reloaded dispatch, must then hide the pay button.
 */
package com.lorrenix.subscriber;

import static com.lorrenix.subscriber.DispatchOverviewTest.details;
import static com.lorrenix.subscriber.DispatchOverviewTest.row;
import static com.lorrenix.subscriber.DispatchOverviewTest.texts;
import static com.lorrenix.subscriber.DispatchOverviewTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.fragments.PastAppointmentsFragment;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J12: pay a completed dispatch's invoice from its Details tab.
 */
public class PaymentTest extends AppTest {

    /**
     * The steps depend on their order: the second payment only succeeds because the billing
     * callback is replaced after the first, and the final reload reads the state the approved
     * charge left on the backend.
     */
    @Test
    public void payInvoiceDeclinedThenPaidOffersRating() throws Exception {
        login();
        HomeActivity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.openFragment(PastAppointmentsFragment.class);
        row(home, "SR100112").performClick();
        DispatchOverviewActivity overview = (DispatchOverviewActivity) follow();

        Fragment details = details(overview);
        // The Details fragment fills in asynchronously, so the test waits for one line item before
        // it reads the total and card, and waits again for the pay button to become enabled.
        waitFor(() -> texts(details.getView()).contains("Haul-away"));
        assertTrue(texts(details.getView()).contains("$390.00"));
        assertTrue(texts(details.getView()).contains("•••• 4242"));
        View pay = details.getView().findViewById(R.id.fpay_pay_btn);
        waitFor(pay::isEnabled);

        // the billing stand-in declines by default: the dialog closes with the stub's message
        pay.performClick();
        // Each click on pay shows a new dialog, so the latest one is fetched; its action button
        // text is built from dp_pay_button with "$125.00".
        Dialog declined = ShadowDialog.getLatestDialog();
        assertEquals(overview.getString(R.string.dp_pay_button, "$125.00"),
                ((TextView) declined.findViewById(R.id.dsp_action_button)).getText().toString());
        declined.findViewById(R.id.dsp_action_button).performClick();
        // The dialog must be dismissed before the decline toast is checked.
        waitFor(() -> !declined.isShowing());
        assertTrue(toast().contains("declined"));
        assertFalse(overview.isFinishing());

        // From here every charge is approved; the same pay view is clicked again because the
        // overview stayed open.
        stub.setBilling((amountCents, card) -> true);
        pay.performClick();
        Dialog paid = ShadowDialog.getLatestDialog();
        paid.findViewById(R.id.dsp_action_button).performClick();
        // The success result does not close the dialog: its title changes, and its action button
        // is reused as the rate button.
        waitFor(() -> title(paid).equals(overview.getString(R.string.dp_success_title)));
        TextView rate = paid.findViewById(R.id.dsp_action_button);
        assertEquals(overview.getString(R.string.dp_rate_button), rate.getText().toString());
        rate.performClick();

        // Rating starts RateDispatchActivity and finishes the overview with result code 100.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RateDispatchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(overview.isFinishing());
        assertEquals(100, shadowOf(overview).getResultCode());
        assertEquals(0, ServiceBuilder.getDispatchWS().getPaymentDetails("SR100112").execute().body().getCustomerTotal());

        // reopened, the paid invoice no longer offers paying
        Dispatch reloaded = ServiceBuilder.getDispatchWS().getDispatch("SR100112").execute().body();
        // A new activity, rather than the finished one, shows what the server now reports for the
        // paid dispatch.
        DispatchOverviewActivity again = start(new Intent(RuntimeEnvironment.getApplication(),
                DispatchOverviewActivity.class).putExtra("dispatch", reloaded));
        assertEquals(View.GONE, details(again).getView().findViewById(R.id.fpay_pay_btn).getVisibility());
    }
}
