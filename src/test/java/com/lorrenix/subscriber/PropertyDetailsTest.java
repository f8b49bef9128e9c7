/*
 * Checks the property details screen opened from a Settings row: the plan, renewal date, add-ons
 * and card of subscription 1101, changing its card from the cards dialog directly and after the
 * activity is recreated, and clearing the failed payments of suspended subscription 1102. Helpers
 * open a property through Settings, find the cards dialog fragment by its tag once the main looper
 * is idle, and pick a card row by its last four digits. The suspended case runs in a fixed order:
 * the card swap's charge is declined, a payment under the default billing is declined, and only
 * after `stub.setBilling` approves charges does paying remove the failed payments and the
 * suspension.
 */
package com.lorrenix.subscriber;

import static com.lorrenix.subscriber.SettingsTest.click;
import static com.lorrenix.subscriber.SettingsTest.finishTo;
import static com.lorrenix.subscriber.SettingsTest.openSettings;
import static com.lorrenix.subscriber.SettingsTest.row;
import static com.lorrenix.subscriber.SettingsTest.subscription;
import static com.lorrenix.subscriber.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorrenix.subscriber.activities.PropertyDetailsActivity;
import com.lorrenix.subscriber.activities.SettingsActivity;
import com.lorrenix.subscriber.activities.UpdatePaymentActivity;
import com.lorrenix.subscriber.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * J20: a property's details from Settings, its card changed from the cards' list, and the
 * suspended property's failed payments paid through UnsuspendDialog.
 */
public class PropertyDetailsTest extends AppTest {


    /**
     * Exact toast text of a declined charge; the suspended case expects it both after the card
     * swap and after a payment.
     */
    private static final String DECLINED = "Your credit card was declined. Please use another credit card.";

    /**
     * In these tests row 0 leads to the property checked against subscription 1101 and row 1 to
     * the suspended subscription 1102.
     */
    private PropertyDetailsActivity openProperty(int index) throws Exception {
        SettingsActivity settings = openSettings(this);
        row(settings, index).performClick();
        return (PropertyDetailsActivity) follow();
    }

    /** The view of the shown CreditCardsDialog. */
    static View cardsDialog(PropertyDetailsActivity details) {
        // Idling lets the pending transaction that shows the dialog commit; without it the tag
        // lookup can find no fragment and the call on its result fails.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("credit_cards_tag")).getView();
    }

    /** The row of the shown CreditCardsDialog whose card ends with these digits. */
    static View cardRow(PropertyDetailsActivity details, String lastFour) {
        ArrayList<View> found = new ArrayList<>();
        cardsDialog(details).findViewsWithText(found, lastFour, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may contain the digits; none or two fails with the digits as the
        // message, so other text in the dialog containing them would break the lookup.
        assertEquals(lastFour, 1, found.size());
        return found.get(0);
    }

    /**
     * Opens the charge dialog and checks it names card 8431 and the $59.99 total of the failed
     * payments ($49.99 plus $10.00), then pays and waits for the dialog to close. Both payment
     * attempts use it, so card 8431 must already be selected.
     */
    private static void pay(PropertyDetailsActivity details) {
        details.findViewById(R.id.apd_charge_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("•••• 8431", ((TextView) dialog.findViewById(R.id.dsp_message)).getText().toString());
        TextView pay = dialog.findViewById(R.id.dsp_action_button);
        assertEquals("Pay $59.99", pay.getText().toString());
        pay.performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void propertyShowsItsPlanAndChangesItsCardFromTheList() throws Exception {
        PropertyDetailsActivity details = openProperty(0);
        ViewGroup addOns = details.findViewById(R.id.apd_add_ons_container);
        // The add-ons container appears only after the subscription loads, so this wait also
        // guards the label checks below.
        waitFor(() -> addOns.getVisibility() == View.VISIBLE);
        assertEquals("PREMIUM HOME\nUp to 5,000 sq ft", text(details, R.id.apd_plan));
        // The expected date comes from the subscription's own period end, formatted like "Jan 05,
        // 2025" in US English, so it follows the backend data rather than a fixed day.
        assertEquals("Renews on " + new SimpleDateFormat("MMM dd, yyyy", Locale.US)
                .format(subscription(1101).getPeriodEnd().getTime()), text(details, R.id.apd_renews_date));
        assertEquals("Billing cycle: Monthly", text(details, R.id.apd_billing_cycle));
        assertEquals(View.VISIBLE, details.findViewById(R.id.apd_inspection_protection).getVisibility());
        ArrayList<View> found = new ArrayList<>();
        addOns.findViewsWithText(found, "Well Pump", View.FIND_VIEWS_WITH_TEXT);
        addOns.findViewsWithText(found, "Pool & Spa", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
        // An active subscription has no failed payments, so their section stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.apd_failed_payments_container).getVisibility());
        assertEquals("•••• 4242 (12/34)", text(details, R.id.apd_credit_card_label));
        screenshot(details, "property-details");

        details.findViewById(R.id.apd_credit_card_button).performClick();
        // The expired 4444 card is listed but cannot be chosen; the 8431 row is the one that
        // changes the card.
        assertFalse(cardRow(details, "4444").isClickable());
        cardRow(details, "8431").performClick();
        waitFor(() -> "•••• 8431 (8/31)".equals(text(details, R.id.apd_credit_card_label)));
        assertEquals("Your card was changed", toast());
        // 203 is the id every test here expects on the subscription once card 8431 is chosen.
        assertEquals(203, (int) subscription(1101).getSubscriberCreditCardId());

        click(details, "Terms of coverage");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The terms page URL carries the subscription id 1101.
        assertEquals("https://www.homeplans.example/embedded/subscriber/subscriptions/1101/terms-of-coverage",
                web.getStringExtra("url"));
    }

    @Test
    public void cardsListChangesTheCardAfterARotation() throws Exception {
        row(openSettings(this), 0).performClick();
        // The activity is built from the intent Settings started, through a controller, so that it
        // can be recreated later; `follow` would give no controller.
        ActivityController<PropertyDetailsActivity> controller = Robolectric.buildActivity(PropertyDetailsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        try {
            controller.get().findViewById(R.id.apd_credit_card_button).performClick();
            // Ensures the dialog is showing before the activity is recreated.
            cardsDialog(controller.get());
            // Recreating mimics a rotation: the dialog fragment is restored, and a click on its
            // restored row must still update the new activity.
            controller.recreate();
            PropertyDetailsActivity details = controller.get();
            cardRow(details, "8431").performClick();
            waitFor(() -> "•••• 8431 (8/31)".equals(text(details, R.id.apd_credit_card_label)));
            assertEquals(203, (int) subscription(1101).getSubscriberCreditCardId());
        } finally {
            // Teardown runs even when an assertion fails, so the activity is not left running.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void suspendedPropertyIsUnsuspendedOnceItsFailedPaymentsAreCharged() throws Exception {
        PropertyDetailsActivity details = openProperty(1);
        // The failed payments section becoming visible shows that the suspended subscription has
        // loaded.
        waitFor(() -> details.findViewById(R.id.apd_failed_payments_container).getVisibility() == View.VISIBLE);
        assertEquals(details.getString(R.string.apd_suspended_message_automatic), text(details, R.id.apd_suspended_message));
        assertEquals("Monthly plan payment\nLate fee", text(details, R.id.apd_failed_payments_description));
        assertEquals("$49.99\n$10.00", text(details, R.id.apd_failed_payments_value));
        assertEquals("$59.99", text(details, R.id.apd_failed_payments_total));
        assertEquals("•••• 4444 (3/23) (Expired)", text(details, R.id.apd_credit_card_label));
        // With an expired card the charge button is hidden, so paying first requires a new card.
        assertEquals(View.GONE, details.findViewById(R.id.apd_charge_button).getVisibility());

        // Update card and pay: an existing card replaces the expired one; the charge declines.
        details.findViewById(R.id.apd_credit_card_button).performClick();
        // For an expired card the card button opens UpdatePaymentActivity rather than the cards
        // dialog.
        UpdatePaymentActivity update = (UpdatePaymentActivity) follow();
        assertEquals(details.getString(R.string.aup_expired_card_message), text(update, R.id.aup_message));
        click(update, "Choose an existing card");
        // Returning to the details screen is what brings up the cards dialog used next.
        finishTo(details, update);
        cardRow(details, "8431").performClick();
        // Choosing a card charges the failed payments at once; the charge is declined, yet the
        // card change is kept.
        waitFor(() -> DECLINED.equals(toast()));
        assertEquals("•••• 8431 (8/31)", text(details, R.id.apd_credit_card_label));
        assertEquals(203, (int) subscription(1102).getSubscriberCreditCardId());

        // The swap already left the same DECLINED toast, so toasts are cleared to make the next
        // check see only the payment's toast.
        ShadowToast.reset();
        pay(details);
        assertEquals(DECLINED, toast());
        assertTrue(subscription(1102).isSuspended());
        assertEquals(View.VISIBLE, details.findViewById(R.id.apd_suspended_message).getVisibility());

        // From here every charge is approved.
        stub.setBilling((amountCents, card) -> true);
        pay(details);
        // The failed payments section hides once the charge succeeds and the property reloads.
        waitFor(() -> details.findViewById(R.id.apd_failed_payments_container).getVisibility() == View.GONE);
        assertEquals(View.GONE, details.findViewById(R.id.apd_suspended_message).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.apd_charge_button).getVisibility());
        assertEquals("Billing cycle: Monthly", text(details, R.id.apd_billing_cycle));
        // The details now show subscription 1102's own plan.
        assertEquals("APPLIANCE SHIELD\nUp to 2,500 sq ft", text(details, R.id.apd_plan));
        assertFalse(subscription(1102).isSuspended());
    }
}
