/*
 * Tests that add a payment card, reusing SettingsTest's helpers: one path starts from a property's
 * card dialog, the others from the credit-card screen behind Settings' "Update payment". Each
 * fills UpdatePaymentActivity, typed or through a scan result, saves, then checks what the parent
 * screen shows and what the card service returns. The error test walks, in order, a past expiry
 * date, a number the card tokenizer refuses, and a connection lost between tokenizing and saving.
 */
package com.lorrenix.subscriber;

import static com.lorrenix.subscriber.SettingsTest.click;
import static com.lorrenix.subscriber.SettingsTest.finishTo;
import static com.lorrenix.subscriber.SettingsTest.openSettings;
import static com.lorrenix.subscriber.SettingsTest.row;
import static com.lorrenix.subscriber.SettingsTest.subscription;
import static com.lorrenix.subscriber.SettingsTest.text;
import static com.lorrenix.subscriber.SettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.activities.CreditCardActivity;
import com.lorrenix.subscriber.activities.PropertyDetailsActivity;
import com.lorrenix.subscriber.activities.SettingsActivity;
import com.lorrenix.subscriber.activities.UpdatePaymentActivity;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.CreditCardType;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

/**
 * J22: a card typed or scanned in UpdatePaymentActivity, tokenized by the Stripe stand-in and
 * saved on the stub; CreditCardActivity (Settings' "Update payment") shows the stored card.
 */
public class UpdatePaymentTest extends AppTest {


    /**
     * Waits for the stored card's last four digits, because the screen fills in after it opens.
     */
    private CreditCardActivity openCreditCard() throws Exception {
        SettingsActivity settings = openSettings(this);
        click(settings, "Update payment");
        CreditCardActivity cards = (CreditCardActivity) follow();
        waitFor(() -> "•••• 4242".equals(text(cards, R.id.acc_number_label)));
        return cards;
    }

    /**
     * Fetches every card fresh and returns the matching card's toString, in the label format the
     * tests compare with; null when no card has the id.
     */
    private static String storedCard(int id) throws Exception {
        for (CreditCard card : ServiceBuilder.getCreditCardWS().getCreditCards().execute().body()) {
            if (card.getId() == id) {
                return card.toString();
            }
        }
        return null;
    }

    @Test
    public void typedCardIsTokenizedAndBecomesThePropertysCard() throws Exception {
        SettingsActivity settings = openSettings(this);
        row(settings, 0).performClick();
        PropertyDetailsActivity details = (PropertyDetailsActivity) follow();
        details.findViewById(R.id.apd_credit_card_button).performClick();
        // PropertyDetailsTest.cardsDialog returns the card picker dialog that the button opened.
        PropertyDetailsTest.cardsDialog(details).findViewById(R.id.dcc_add_new).performClick();
        UpdatePaymentActivity update = (UpdatePaymentActivity) follow();

        EditText number = update.findViewById(R.id.aup_number);
        number.setText("5555555555554444");
        // The field groups the digits in fours as they are set.
        assertEquals("5555 5555 5555 4444", number.getText().toString());
        // getDrawable builds a new Drawable each call, but drawables from one resource share a
        // ConstantState, so assertSame checks that the field shows the Mastercard icon.
        assertSame(ContextCompat.getDrawable(update, CreditCardType.MASTER.iconRes).getConstantState(),
                number.getCompoundDrawables()[0].getConstantState());
        // Four digits are formatted to MM/YY as typed.
        type(update, R.id.aup_date, "1130");
        assertEquals("11/30", text(update, R.id.aup_date));
        type(update, R.id.aup_cvc, "123");
        update.findViewById(R.id.aup_btn_save).performClick();
        finishTo(details, update);

        assertEquals("•••• 4444 (11/30)", text(details, R.id.apd_credit_card_label));
        // The property now points at the new card, and the stored card's label matches what
        // details shows.
        assertEquals("•••• 4444 (11/30)", storedCard(subscription(1101).getSubscriberCreditCardId()));
    }

    @Test
    public void creditCardScreenShowsTheStoredCardAndAddsAScannedOne() throws Exception {
        CreditCardActivity cards = openCreditCard();
        assertEquals("(12/34)", text(cards, R.id.acc_date_label));
        ((View) cards.findViewById(R.id.acc_icon).getParent()).performClick();
        UpdatePaymentActivity update = (UpdatePaymentActivity) follow();

        click(update, "Scan card");
        // The scan intent is only recorded, since nothing answers it; a result is then delivered
        // as if a scanner had returned one.
        Intent scan = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(ScanCardIntent.ACTION_SCAN_CARD, scan.getAction());
        shadowOf(update).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(ScanCardIntent.RESULT_PAYCARDS_CARD, new Card("4000056655665556", "11/30")));
        assertEquals("4000 0566 5566 5556", text(update, R.id.aup_number));
        assertEquals("11/30", text(update, R.id.aup_date));
        type(update, R.id.aup_cvc, "123");
        update.findViewById(R.id.aup_btn_save).performClick();
        finishTo(cards, update);

        // Added on file for Settings' first property, whose own valid card stays; the screen
        // shows the card added last.
        assertEquals("•••• 5556 (11/30)", storedCard(204));
        // Card 201, the property's own card, is still the one it uses.
        assertEquals(201, (int) subscription(1101).getSubscriberCreditCardId());
        // The credit-card screen shows the card added last once its list reloads.
        waitFor(() -> "•••• 5556".equals(text(cards, R.id.acc_number_label)));
        assertEquals("(11/30)", text(cards, R.id.acc_date_label));
    }

    @Test
    public void expiredDateIsRefusedAndSaveComesBackAfterErrors() throws Exception {
        CreditCardActivity cards = openCreditCard();
        ((View) cards.findViewById(R.id.acc_icon).getParent()).performClick();
        UpdatePaymentActivity update = (UpdatePaymentActivity) follow();
        View save = update.findViewById(R.id.aup_btn_save);
        View progress = update.findViewById(R.id.aup_progress);
        // The number differs from a valid test number in its last digit, so it fails the Luhn
        // check.
        type(update, R.id.aup_number, "4242424242424241");
        type(update, R.id.aup_cvc, "123");

        Calendar now = Calendar.getInstance();
        // Last month of this year (Calendar.MONTH is zero-based). January has none: a two-digit
        // year before this one is read as next century, as CreditCardUtil says.
        if (now.get(Calendar.MONTH) > 0) {
            // In May, MONTH is 4 and this types "04" with this year's two digits, a month already
            // past; in January it would type "00", so the step is skipped.
            type(update, R.id.aup_date, String.format(Locale.US, "%02d/%02d", now.get(Calendar.MONTH), now.get(Calendar.YEAR) % 100));
            save.performClick();
            assertEquals("The expiration date is not valid.", toast());
            assertEquals(View.GONE, progress.getVisibility());
        }

        // Stripe refuses the number (Luhn): the error shows and save comes back.
        type(update, R.id.aup_date, String.format(Locale.US, "12/%02d", (now.get(Calendar.YEAR) + 4) % 100));
        save.performClick();
        // Progress shows right after the click, before the tokenizer answers.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> "Something went wrong. Please try again.".equals(toast()));
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // Stripe answers, then the device goes offline before the card is sent to the backend.
        type(update, R.id.aup_number, "4242424242424242");
        save.performClick();
        // Sleeps in 100 ms steps, up to 100 times, until the main looper has work queued, which is
        // taken as the tokenizer's answer arriving before the backend call.
        int polls = 0;
        do {
            Thread.sleep(100);
        } while (shadowOf(Looper.getMainLooper()).isIdle() && ++polls < 100);
        // A null active network makes the app see no connection for the save that follows.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitFor(() -> "No internet connection. Please check your connection and try again.".equals(toast()));
        // Save shows again after the offline failure, so the user can retry.
        assertEquals(View.VISIBLE, save.getVisibility());
    }
}
