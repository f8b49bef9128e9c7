/*
 * Collects card number, expiry and CVC, exchanges them for a Stripe token, then registers the
 * token with the app's server either as a replacement for the subscription's current card or as a
 * new card for the subscription. Each start overload passes the subscription and a request code;
 * the request code picks toolbar and button text and also steers the replace-or-create choice. The
 * activity is itself the Callback for the server call: on success it stores the card in
 * CreditCardsSingleton and returns it with RESULT_CODE_CARD_SAVED. Save is shown as a top or a
 * bottom button depending on keyboard visibility, and both hide while a request runs.
 */
package com.lorrenix.subscriber.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.CreditCardType;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.requests.CreateCreditCardRequest;
import com.lorrenix.subscriber.entities.requests.ReplaceCreditCardRequest;
import com.lorrenix.subscriber.entities.responses.StripeTokenResponse;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.helpers.textwatchers.CreditCardDateTextWatcher;
import com.lorrenix.subscriber.helpers.textwatchers.CreditCardNumberTextWatcher;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.CreditCardWS;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.network.stripe.StripeServiceBuilder;
import com.lorrenix.subscriber.utils.CreditCardUtil;
import com.lorrenix.subscriber.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdatePaymentActivity extends CollapsingToolbarActivity implements Callback<CreditCard> {

    /**
     * Request code for the card scanner opened from onScanCardClicked.
     */
    public static final int SCAN_CARD_RC = 100;

    private TextView btnSave;
    private TextView btnBottomSave;
    private EditText etNumber;
    private EditText etDate;
    private EditText etCVC;
    private View vProgress;

    /**
     * Last state reported by KeyboardVisibilityEvent; decides which save button is visible.
     */
    private boolean isKeyboardOpen;

    /**
     * Read from the request_code extra; every start overload puts the same value there and in
     * startActivityForResult.
     */
    private int requestCode;

    /**
     * Sends no message or label extra, so no message is shown and the buttons keep their default
     * text unless the request code is REQUEST_CODE_UPDATE_EXPIRED_CARD.
     */
    public static void start(Activity activity, Subscription subscription, boolean assignOnDeletedOnly, int requestCode) {
        Intent intent = new Intent(activity, UpdatePaymentActivity.class);
        intent.putExtra("subscription", subscription);
        intent.putExtra("assign_on_deleted_only", assignOnDeletedOnly);
        intent.putExtra("request_code", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, Subscription subscription, boolean assignOnDeletedOnly, int message, int requestCode) {
        Intent intent = new Intent(activity, UpdatePaymentActivity.class);
        intent.putExtra("subscription", subscription);
        intent.putExtra("assign_on_deleted_only", assignOnDeletedOnly);
        intent.putExtra("message", message);
        intent.putExtra("request_code", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment variant: the result is delivered to the fragment, since the fragment starts the
     * activity.
     */
    public static void start(Fragment fragment, Subscription subscription, boolean assignOnDeletedOnly, int message, int label, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), UpdatePaymentActivity.class);
        intent.putExtra("subscription", subscription);
        intent.putExtra("assign_on_deleted_only", assignOnDeletedOnly);
        intent.putExtra("message", message);
        intent.putExtra("label", label);
        intent.putExtra("request_code", requestCode);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Always sends assign_on_deleted_only as false, which a created card's request then carries.
     */
    public static void start(Activity activity, Subscription subscription, int message, int label, int requestCode) {
        Intent intent = new Intent(activity, UpdatePaymentActivity.class);
        intent.putExtra("subscription", subscription);
        intent.putExtra("assign_on_deleted_only", false);
        intent.putExtra("message", message);
        intent.putExtra("label", label);
        intent.putExtra("request_code", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_payment);

        // With no extra this defaults to REQUEST_CODE_CREATE_NEW_CARD. The suspended-change code
        // gives the update card and pay title, the create-new code gives add new card, and any
        // other code gives update payment.
        requestCode = getIntent().getIntExtra("request_code", Codes.REQUEST_CODE_CREATE_NEW_CARD);
        setupToolbar(requestCode == Codes.REQUEST_CODE_SUSPENDED_CHANGE_CARD ? R.string.update_card_and_pay :
                (requestCode == Codes.REQUEST_CODE_CREATE_NEW_CARD ? R.string.add_new_card : R.string.update_payment));

        initViews();
        KeyboardVisibilityEvent.setEventListener(this, this::onKeyboardToggleEvent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        etNumber.postDelayed(() -> Util.openSoftKeyboard(etNumber), 100);
    }

    @Override
    protected void onPause() {
        Util.closeSoftKeyboard(this);
        super.onPause();
    }

    private void initViews() {
        etNumber = findViewById(R.id.aup_number);
        new CreditCardNumberTextWatcher(etNumber);
        // Each of the three fields gets an EmptyTextWatcher so the save buttons follow whether all
        // fields have text.
        etNumber.addTextChangedListener(new EmptyTextWatcher());

        etDate = findViewById(R.id.aup_date);
        etDate.addTextChangedListener(new CreditCardDateTextWatcher(etDate));
        etDate.addTextChangedListener(new EmptyTextWatcher());

        etCVC = findViewById(R.id.aup_cvc);
        etCVC.addTextChangedListener(new EmptyTextWatcher());

        btnSave = findViewById(R.id.aup_btn_save);
        vProgress = findViewById(R.id.aup_progress);
        btnBottomSave = findViewById(R.id.aup_btn_save_bottom);

        // A label extra sets both buttons' text and takes precedence over the expired-card text.
        if (getIntent().hasExtra("label")) {
            btnSave.setText(getString(getIntent().getIntExtra("label", R.string.add_card)));
            btnBottomSave.setText(getString(getIntent().getIntExtra("label", R.string.add_card)));
        } else if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
            btnSave.setText(R.string.update_card);
            btnBottomSave.setText(R.string.update_card);
        }

        // The message extra is a string resource id; when it is 0 or absent the message view stays
        // as the layout has it.
        if (getIntent().getIntExtra("message", 0) > 0) {
            TextView tvMessage = findViewById(R.id.aup_message);
            tvMessage.setText(getIntent().getIntExtra("message", 0));
            tvMessage.setVisibility(View.VISIBLE);
        }

        // The choose-existing option is hidden when the cache holds no unexpired card.
        if (CreditCardsSingleton.getInstance().getUnexpiredCards().isEmpty()) {
            findViewById(R.id.aup_choose_existing).setVisibility(View.GONE);
        }
    }

    private void onKeyboardToggleEvent(boolean isKeyboardOpen) {
        this.isKeyboardOpen = isKeyboardOpen;
        showAppropriateSaveButton();
    }

    private void showAppropriateSaveButton() {
        // While a request is in progress both buttons stay hidden whatever the keyboard does;
        // showError and onResponse hide the progress first and then call this.
        if (vProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        // Keyboard open shows only the bottom button, closed shows only the top one.
        btnSave.setVisibility(isKeyboardOpen ? View.GONE : View.VISIBLE);
        btnBottomSave.setVisibility(isKeyboardOpen ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SCAN_CARD_RC && resultCode == Activity.RESULT_OK) {
            // Fills number and expiry from the scan, which also runs their text watchers; the CVC
            // still has to be typed.
            Card scanResult = data.getParcelableExtra(ScanCardIntent.RESULT_PAYCARDS_CARD);
            etNumber.setText(scanResult.getCardNumber());
            etDate.setText(scanResult.getExpirationDate());
        }
    }

    public void onChooseExistingClicked(View view) {
        // Returns RESULT_CHOOSE_EXISTING with no data, leaving the caller to offer existing cards.
        setResult(Codes.RESULT_CHOOSE_EXISTING);
        finish();
    }

    public void onScanCardClicked(View view) {
        Intent scanIntent = new ScanCardIntent.Builder(this).build();
        startActivityForResult(scanIntent, SCAN_CARD_RC);
    }

    public void onSaveClicked(View view) {
        // Spaces are stripped before the type check and the Stripe call, so "1234 5678" becomes
        // "12345678".
        String cardNumber = etNumber.getText().toString().replace(" ", "");
        // Checks run in the order number, date, CVC; the first failure shows a toast, focuses that
        // field and stops.
        if (CreditCardType.getTypeByRegex(cardNumber) == CreditCardType.UNKNOWN) {
            SuperToast.show(this, R.string.error_cc_number_unrecognized, R.style.ToastError);
            etNumber.requestFocus();
            return;
        }

        // getDates returns null for an unusable date; otherwise dates[0] and dates[1] go to
        // createPaymentToken in that order.
        int[] dates = CreditCardUtil.getDates(etDate.getText().toString());
        if (dates == null) {
            SuperToast.show(this, R.string.error_cc_date_invalid, R.style.ToastError);
            etDate.requestFocus();
            return;
        }

        String cvc = etCVC.getText().toString();
        if (!CreditCardUtil.isValidCVCNumber(cvc)) {
            SuperToast.show(this, R.string.error_cc_cvc_invalid, R.style.ToastError);
            etCVC.requestFocus();
            return;
        }

        // From here the buttons stay hidden and the progress shown until a callback ends the
        // request.
        Util.closeSoftKeyboard(this);
        btnSave.setVisibility(View.GONE);
        btnBottomSave.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);

        StripeServiceBuilder.getStripeWS().createPaymentToken(cardNumber, dates[0], dates[1], cvc)
                .enqueue(new Callback<StripeTokenResponse>() {
                    @Override
                    public void onResponse(Call<StripeTokenResponse> call, Response<StripeTokenResponse> response) {
                        if (response.isSuccessful()) {
                            cardSavedOnStripeCallback(response);
                        } else {
                            // A non-2xx Stripe response reaches showError with a null throwable.
                            showError(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<StripeTokenResponse> call, Throwable t) {
                        showError(t);
                    }
                });
    }

    /**
     * Replaces when the subscription's cached card is expired or the request code is
     * REQUEST_CODE_UPDATE_EXPIRED_CARD, and creates otherwise. Example: under
     * REQUEST_CODE_CREATE_NEW_CARD, a cached card marked expired still leads to replaceCreditCard
     * with that card's id.
     */
    private void cardSavedOnStripeCallback(Response<StripeTokenResponse> response) {
        String tokenId = response.body().getId();
        Subscription subscription = getIntent().getParcelableExtra("subscription");
        CreditCardWS creditCardWS = ServiceBuilder.getCreditCardWS();
        Call<CreditCard> call;

        CreditCard card = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
        if ((card != null && card.isExpired()) || requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
            call = creditCardWS.replaceCreditCard(
                    subscription.getSubscriberCreditCardId(),
                    new ReplaceCreditCardRequest(tokenId));
        } else {
            CreateCreditCardRequest request = new CreateCreditCardRequest(
                    tokenId,
                    getIntent().getBooleanExtra("assign_on_deleted_only", true));
            call = creditCardWS.createCreditCardForSubscription(subscription.getId(), request);
        }

        // The activity's own onResponse and onFailure handle the server result.
        call.enqueue(this);
    }

    private void showError(Throwable t) {
        // Progress must be hidden first, or showAppropriateSaveButton returns without showing any
        // button.
        vProgress.setVisibility(View.GONE);
        showAppropriateSaveButton();
        ErrorResponseHelper.handleFailure(this, t);
    }

    private void updateSaveButton() {
        // Both buttons share one state: enabled only while all three fields are non-empty; content
        // is validated later in onSaveClicked.
        boolean isEnabled = etNumber.getText().length() > 0 && etDate.getText().length() > 0 && etCVC.getText().length() > 0;
        btnSave.setEnabled(isEnabled);
        btnBottomSave.setEnabled(isEnabled);
    }

    @Override
    public void onResponse(Call<CreditCard> call, Response<CreditCard> response) {
        vProgress.setVisibility(View.GONE);
        showAppropriateSaveButton();
        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }

        // The saved card goes into the shared cache before returning, so screens reading
        // CreditCardsSingleton see it.
        CreditCardsSingleton.getInstance().put(response.body());

        Intent intent = new Intent();
        intent.putExtra("credit_card", response.body());
        setResult(Codes.RESULT_CODE_CARD_SAVED, intent);
        // Only the expired-card flow shows a success toast before closing.
        if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
            SuperToast.show(this, R.string.card_updated, R.style.ToastSuccess);
        }

        finish();
    }

    @Override
    public void onFailure(Call<CreditCard> call, Throwable t) {
        showError(t);
    }

    /**
     * Its onTextChanged recomputes the enabled state of both buttons on every edit of the field it
     * watches.
     */
    private class EmptyTextWatcher implements OnTextChangedWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButton();
        }
    }
}
