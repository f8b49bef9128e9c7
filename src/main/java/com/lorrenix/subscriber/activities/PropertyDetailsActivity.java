/*
 * Shows one subscription's property details and lets the user manage its payment card, secondary
 * contact and suspension. onCreate reads the Subscription from the intent, fills the static views,
 * then starts two requests: one for add-on items and one for failed payments. Their callbacks fill
 * in the plan lines, the add-on list and the overdue section. Card changes go through
 * UpdatePaymentActivity, CreditCardsDialog or UnsuspendDialog, and they all return to the same
 * repopulate path. Each change sets RESULT_CODE_REFRESH so the calling screen knows to reload.
 */
package com.lorrenix.subscriber.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.CreditCardsDialog;
import com.lorrenix.subscriber.dialogs.UnsuspendDialog;
import com.lorrenix.subscriber.entities.Contact;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.CreditCardType;
import com.lorrenix.subscriber.entities.FailedPayment;
import com.lorrenix.subscriber.entities.OptionalCoverageItem;
import com.lorrenix.subscriber.entities.PaymentDetails;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.SubscriptionPlan;
import com.lorrenix.subscriber.entities.SuspensionType;
import com.lorrenix.subscriber.entities.WarrantyType;
import com.lorrenix.subscriber.entities.requests.ReplaceCreditCardRequest;
import com.lorrenix.subscriber.entities.requests.SetCreditCardRequest;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.CreditCardWS;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements the add-ons callback directly, while failed-payment, card and unsuspend responses
 * each use their own inner callback class.
 */
public class PropertyDetailsActivity extends CollapsingToolbarActivity
        implements Callback<List<OptionalCoverageItem>>, CreditCardsDialog.CreditCardPickerCallback, UnsuspendDialog.PaymentCallback {
    /**
     * Request code for the secondary-contact screen; onActivityResult checks it before the card
     * result codes.
     */
    private static final int UPDATE_SECOND_CONTACT_REQUEST_CODE = 200;
    private static final String CREDIT_CARDS_TAG = "credit_cards_tag";

    /**
     * Current subscription state; it is replaced whenever a contact edit or an unsuspend returns a
     * newer copy.
     */
    private Subscription subscription;

    private TextView tvSuspendMessage;
    private ImageView ivIcon;
    private TextView tvPlan;
    /**
     * Newline-prefixed names of size-type add-ons, collected by populateAddOns so the plan title
     * can be rebuilt with them.
     */
    private String planSizeLines = "";
    private TextView tvAddress;
    private TextView tvRenewsOn;
    private TextView tvBillingCycle;
    private TextView tvInspectionProtection;
    private TextView tvCallMessage;
    private TextView tvCreditCardLabel;

    private LinearLayout llAddOnsContainer;

    private TextView tvSecondaryContactLabel;
    private TextView tvSecondaryContactValue;

    private ViewGroup vgFailedPaymentsContainer;
    private View dividerFailedPayments;
    private TextView tvFailedPaymentsDescription;
    private TextView tvFailedPaymentsValue;
    private TextView tvFailedPaymentsTotal;

    /**
     * Kept as fields so onDestroy can cancel the in-flight requests.
     */
    private Call<List<OptionalCoverageItem>> getOptionalCoverageItems;

    private Call<List<FailedPayment>> getFailedPaymentsCall;

    private TextView btnCreditCard;
    private TextView btnCharge;
    /**
     * Fixed US locale so month abbreviations stay in English whatever the device language, e.g.
     * "Mar 05, 2025".
     */
    private final DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    /**
     * 1 = valid card on file, 2 = card expired, 3 = no card found; set by populateCardData and
     * read by onCreditCardButtonClicked.
     */
    private int cardStatus;
    /**
     * Sum of all failed payment amounts, computed in showFailedPayments and passed to
     * UnsuspendDialog as the customer total.
     */
    private int totalDueAmount;

    /**
     * Starts the screen for a result; the caller gets RESULT_CODE_REFRESH back when the
     * subscription, card or contact changed here.
     */
    public static void openProperty(Activity activity, int requestCode, Subscription subscription) {
        Intent intent = new Intent(activity, PropertyDetailsActivity.class);
        intent.putExtra("subscription", subscription);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_property_details);

        setupToolbar(R.string.property_details);

        //---- Get intent data

        subscription = getIntent().getParcelableExtra("subscription");

        // Views must be bound before populateViews writes to them, and before the network
        // callbacks that also touch them can arrive.
        initViews();
        populateViews();

        // Runs asynchronously; add-ons are appended to the already populated plan title when the
        // response comes back.
        getOptionalCoverageItems = ServiceBuilder.getSubscriptionWS().getOptionalCoverageItems(subscription.getId());
        getOptionalCoverageItems.enqueue(this);

        loadFailedPayments();
    }

    /**
     * Also called again after an unsuspend, so the overdue section is refreshed from the server
     * rather than cleared locally.
     */
    private void loadFailedPayments() {
        getFailedPaymentsCall = ServiceBuilder.getSubscriptionWS().getFailedPayments(subscription.getId());
        getFailedPaymentsCall.enqueue(new GetFailedPaymentsResponse());
    }

    //------- Views Initialization

    private void initViews() {
        //---- Get references

        tvSuspendMessage = findViewById(R.id.apd_suspended_message);
        ivIcon = findViewById(R.id.apd_icon);
        tvPlan = findViewById(R.id.apd_plan);
        tvAddress = findViewById(R.id.apd_address);
        tvRenewsOn = findViewById(R.id.apd_renews_date);
        tvBillingCycle = findViewById(R.id.apd_billing_cycle);
        tvInspectionProtection = findViewById(R.id.apd_inspection_protection);

        tvCreditCardLabel = findViewById(R.id.apd_credit_card_label);
        btnCharge = findViewById(R.id.apd_charge_button);
        btnCreditCard = findViewById(R.id.apd_credit_card_button);

        llAddOnsContainer = findViewById(R.id.apd_add_ons_container);

        tvSecondaryContactLabel = findViewById(R.id.apd_secondary_contact_label);
        tvSecondaryContactValue = findViewById(R.id.apd_secondary_contact_value);

        vgFailedPaymentsContainer = findViewById(R.id.apd_failed_payments_container);
        dividerFailedPayments = findViewById(R.id.apd_failed_payments_divider);
        tvFailedPaymentsDescription = findViewById(R.id.apd_failed_payments_description);
        tvFailedPaymentsValue = findViewById(R.id.apd_failed_payments_value);
        tvFailedPaymentsTotal = findViewById(R.id.apd_failed_payments_total);

        setupCallMessageField();
    }

    /**
     * Appends the coloured phone number to the label's existing layout text instead of replacing
     * it, and makes the whole label tap to callSuper.
     */
    private void setupCallMessageField() {
        tvCallMessage = findViewById(R.id.apd_call_message);
        int blue = ContextCompat.getColor(this, R.color.dodger_blue);
        Spannable spanText = new SpannableString("(555) 010-0100");
        spanText.setSpan(new ForegroundColorSpan(blue), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvCallMessage.append(spanText);
        tvCallMessage.setOnClickListener(view -> callSuper());
    }

    //------- Views Setup

    private void populateViews() {

        //---- Populate suspended message

        if (subscription.isSuspended()) {
            // Automatic and manual suspensions show different wording; any other suspension type
            // falls into the manual message.
            if (subscription.getSuspensionType() == SuspensionType.AUTOMATICALLY) {
                tvSuspendMessage.setText(R.string.apd_suspended_message_automatic);
            } else {
                tvSuspendMessage.setText(R.string.apd_suspended_message_manual);
            }
            tvSuspendMessage.setVisibility(View.VISIBLE);
        } else {
            tvSuspendMessage.setVisibility(View.GONE);
        }

        //---- Plan icon

        SubscriptionPlan plan = subscription.getPlan();
        // New-construction plans use a fixed icon; all others take the icon resource from their
        // coverage.
        if (plan.getWarrantyType() == WarrantyType.NEW_CONSTRUCTION) {
            ivIcon.setImageResource(R.drawable.ic_plan_new_construction);
        } else {
            ivIcon.setImageResource(plan.getCoverage().imageRes);
        }

        //---- Plan title

        // The size lines of populateAddOns stay: populateViews runs again after an unsuspend.
        tvPlan.setText(subscription.getPlan().getName().toUpperCase() + planSizeLines);

        //---- Property address

        tvAddress.setText(subscription.getProperty().getAddress().getFullAddress());

        //---- Renews on date

        tvRenewsOn.setText(getString(R.string.renews_on, dateFormat.format(subscription.getPeriodEnd().getTime())));

        //---- Subscription billing cycle

        // Set whole, label included: populateViews runs again after an unsuspend.
        tvBillingCycle.setText(getString(R.string.apd_billing_cycle_label)
                + getResources().getQuantityString(R.plurals.billing_cycle_types, subscription.getPlan().getIntervalMonths()));

        // Util.alignDrawable is only applied when the view is shown.
        if (subscription.getProperty().isInspectionProtected()) {
            tvInspectionProtection.setVisibility(View.VISIBLE);
            Util.alignDrawable(this, tvInspectionProtection);
        } else {
            tvInspectionProtection.setVisibility(View.GONE);
        }

        populateCardData();

        populateSecondaryContact();
    }

    /**
     * Recomputes cardStatus and the card label each time, so it is safe to call after any card
     * change. The charge button is hidden first and shown again only for a valid card on an
     * automatically suspended subscription.
     */
    private void populateCardData() {
        btnCharge.setVisibility(View.GONE);
        // A card id whose card is not in CreditCardsSingleton is treated the same as no card at
        // all.
        if (subscription.getSubscriberCreditCardId() == null || CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId()) == null) {
            tvCreditCardLabel.setText(R.string.no_card_on_file);
            tvCreditCardLabel.setCompoundDrawablesWithIntrinsicBounds(CreditCardType.UNKNOWN.iconRes, 0, 0, 0);
            tvCreditCardLabel.setTextColor(ContextCompat.getColor(this, R.color.lynch));
            btnCreditCard.setText(R.string.add_card);
            cardStatus = 3;
        } else {
            CreditCard card = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
            tvCreditCardLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(card.getCreditCardType().iconRes, 0, 0, 0);
            tvCreditCardLabel.setText(card.toString());
            // An expired card gets a bold "expired" suffix in red and the Update action.
            if (card.isExpired()) {
                tvCreditCardLabel.append(" ");
                SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.expired));
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvCreditCardLabel.append(spannable);
                tvCreditCardLabel.setTextColor(ContextCompat.getColor(this, R.color.red));
                btnCreditCard.setText(R.string.update);
                cardStatus = 2;
            } else {
                if (subscription.getSuspensionType() == SuspensionType.AUTOMATICALLY) {
                    btnCharge.setVisibility(View.VISIBLE);
                }
                tvCreditCardLabel.setTextColor(ContextCompat.getColor(this, R.color.outer_space));
                btnCreditCard.setText(R.string.change);
                cardStatus = 1;
            }

            // Any suspension overrides the button text to Update, whatever the card state.
            if (subscription.isSuspended()) {
                btnCreditCard.setText(R.string.update);
            }
        }
    }

    /**
     * A null or empty contact shows an "add" prompt in the value field and hides the label.
     */
    private void populateSecondaryContact() {
        Contact secondaryContact = subscription.getSecondaryContact();
        if (secondaryContact == null || secondaryContact.isEmpty()) {
            tvSecondaryContactLabel.setVisibility(View.GONE);
            tvSecondaryContactValue.setText(R.string.add_secondary_contact);
        } else {
            tvSecondaryContactLabel.setVisibility(View.VISIBLE);
            tvSecondaryContactValue.setText(secondaryContact.toString());
        }
    }

    /**
     * A null or empty list returns early and leaves the add-ons container in its current
     * visibility. Size items extend the plan title, while the others become rows in the container.
     */
    private void populateAddOns(List<OptionalCoverageItem> optionalCoverageItems) {
        if (Util.isListEmpty(optionalCoverageItems)) {
            return;
        }

        for (OptionalCoverageItem item : optionalCoverageItems) {

            if (item.isTypeSize()) {
                planSizeLines += "\n" + item.getName();
                // Appends to the current title rather than resetting it, so the base plan name set
                // by populateViews stays in front.
                tvPlan.append("\n");
                tvPlan.append(item.getName());
            } else {
                addOptionalItemView(item);
            }
        }
        llAddOnsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each row is inflated without being attached, then inserted before the container's last
     * child, so that child stays at the bottom. For example, with three children present the row
     * goes to index 2. With an empty container the index is -1, which addView treats as append.
     */
    private void addOptionalItemView(OptionalCoverageItem item) {
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_optional_coverage_item, llAddOnsContainer, false);
        textView.setText(item.getName());
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableRes(getApplicationContext()), 0, 0, 0);
        llAddOnsContainer.addView(textView, llAddOnsContainer.getChildCount() - 1);
    }

    //------- User Interaction

    public void onSecondContactClicked(View v) {
        SecondContactActivity.open(this, UPDATE_SECOND_CONTACT_REQUEST_CODE, subscription);
    }

    @Override
    protected void onDestroy() {
        // Cancels both stored requests before teardown.
        RetrofitCallHelper.cancelCalls(getFailedPaymentsCall, getOptionalCoverageItems);

        super.onDestroy();
    }

    /**
     * For an automatically suspended subscription, the card-and-pay flow is opened regardless of
     * cardStatus. Otherwise the flow depends on cardStatus.
     */
    public void onCreditCardButtonClicked(View v) {
        if (subscription.isSuspended() && subscription.getSuspensionType() == SuspensionType.AUTOMATICALLY) {
            UpdatePaymentActivity.start(this, subscription, R.string.aup_expired_card_message, R.string.update_card_and_pay, Codes.REQUEST_CODE_SUSPENDED_CHANGE_CARD);
            return;
        }
        switch (cardStatus) {
            case 1: //Card is on file
                // With fewer than two stored cards there is nothing else to pick, so the add-card
                // screen opens directly instead of the picker.
                if (CreditCardsSingleton.getInstance().isEmpty() || CreditCardsSingleton.getInstance().getAll().size() < 2) {
                    UpdatePaymentActivity.start(this, subscription, false, Codes.REQUEST_CODE_CHANGE_CARD);
                    break;
                }
                openCardsDialog(Codes.REQUEST_CODE_CHANGE_CARD);
                break;
            case 2: //Card Expired
                UpdatePaymentActivity.start(this, subscription, false, R.string.aup_expired_card_message, Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD);
                break;
            case 3: //Card not available
                UpdatePaymentActivity.start(this, subscription, false, Codes.REQUEST_CODE_CREATE_NEW_CARD);
                break;
        }
    }

    /**
     * The picker receives the current card when one is found in the singleton, or null, and
     * returns through onCardSelected or onAddNewCardClicked with the same request code.
     */
    private void openCardsDialog(int requestCode) {
        CreditCardsDialog.newInstance(this, requestCode, subscription.getSubscriberCreditCardId() != null ? CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId()) : null).show(getSupportFragmentManager(), CREDIT_CARDS_TAG);
    }

    /**
     * Builds the terms page address from the subscription id and opens it in an authorized web
     * view.
     */
    public void onTermsOfCoverageClicked(View view) {
        WebViewActivity.openWithAuthorization(
                this,
                R.string.terms_of_coverage,
                String.format("https://www.homeplans.example/embedded/subscriber/subscriptions/%s/terms-of-coverage", String.valueOf(subscription.getId()))
        );
    }

    /**
     * Rebuilds the section from scratch: the total and both text columns are reset before the
     * loop. The description and amount views hold one line per payment, so rows line up. For
     * example, payments of 1500 and 2500 give two lines in each column and a total of 4000.
     */
    private void showFailedPayments(List<FailedPayment> failedPayments) {
        if (Util.isListEmpty(failedPayments)) {
            hideFailedPayments();
            return;
        }
        totalDueAmount = 0;
        tvFailedPaymentsDescription.setText(null);
        tvFailedPaymentsValue.setText(null);

        final int count = failedPayments.size();
        for (int i = 0; i < count; i++) {
            FailedPayment failedPayment = failedPayments.get(i);
            totalDueAmount += failedPayment.getAmount();
            // The newline below is still added when the description is empty, so the two columns
            // keep the same number of lines.
            if (!TextUtils.isEmpty(failedPayment.getDescription())) {
                tvFailedPaymentsDescription.append(failedPayment.getShortDescription());
            }
            tvFailedPaymentsValue.append(StringUtil.formatDollarValue(failedPayment.getAmount()));
            if (i < count - 1) {
                tvFailedPaymentsDescription.append("\n");
                tvFailedPaymentsValue.append("\n");
            } else if (!TextUtils.isEmpty(failedPayment.getFailedPaymentDescription())) {
                showFailedPaymentReason(failedPayment.getFailedPaymentDescription());
            }
        }

        tvFailedPaymentsTotal.setText(StringUtil.formatDollarValue(totalDueAmount));

        dividerFailedPayments.setVisibility(View.VISIBLE);
        vgFailedPaymentsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the card label with the card text plus the bold reason in red. It does nothing when
     * no card is found or the card is expired, so the expired label from populateCardData is kept.
     */
    private void showFailedPaymentReason(String description) {
        CreditCard card = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
        if (card == null || card.isExpired()) {
            return;
        }
        tvCreditCardLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(card.getCreditCardType().iconRes, 0, 0, 0);
        tvCreditCardLabel.setText(card.toString());
        tvCreditCardLabel.append(" ");
        SpannableStringBuilder spannable = new SpannableStringBuilder(description);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCreditCardLabel.append(spannable);
        tvCreditCardLabel.setTextColor(ContextCompat.getColor(this, R.color.red));
    }

    private void hideFailedPayments() {
        dividerFailedPayments.setVisibility(View.GONE);
        vgFailedPaymentsContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Contact edits return a new subscription copy; only the contact line is redrawn from it.
        if (requestCode == UPDATE_SECOND_CONTACT_REQUEST_CODE && resultCode == Codes.RESULT_CODE_REFRESH && data != null) {
            subscription = data.getParcelableExtra("subscription");
            populateSecondaryContact();
            setResult(Codes.RESULT_CODE_REFRESH);
        } else if (resultCode == Codes.RESULT_CHOOSE_EXISTING) {
            openCardsDialog(requestCode);
        } else if (resultCode == Codes.RESULT_CODE_CARD_SAVED) {
            CreditCard card = data.getParcelableExtra("credit_card");
            CreditCardsSingleton.getInstance().put(card);
            subscription.setSubscriberCreditCardId(card.getId());
            populateCardData();
            if (requestCode == Codes.REQUEST_CODE_SUSPENDED_CHANGE_CARD) {
                ServiceBuilder.getSubscriptionWS().unsuspendSubscription(subscription.getId()).enqueue(new UnsuspendSubscriptionResponse());
            }
            setResult(Codes.RESULT_CODE_REFRESH);
        }
    }

    //-------- Callbacks

    @Override
    public void onResponse(@NonNull retrofit2.Call<List<OptionalCoverageItem>> call, @NonNull retrofit2.Response<List<OptionalCoverageItem>> response) {
        // handleError returning true means the response was an error, and add-ons are then left as
        // they are.
        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }
        populateAddOns(response.body());
    }

    @Override
    public void onFailure(@NonNull retrofit2.Call<List<OptionalCoverageItem>> call, @NonNull Throwable t) {
        Timber.e(t);
    }

    @Override
    public void onCardSelected(int requestCode, CreditCard card) {
        Call<CreditCard> call = null;
        CreditCardWS creditCardWS = ServiceBuilder.getCreditCardWS();
        switch (requestCode) {
            case Codes.REQUEST_CODE_CREATE_NEW_CARD:
            case Codes.REQUEST_CODE_CHANGE_CARD:
                call = creditCardWS.setCreditCardForSubscription(subscription.getId(), new SetCreditCardRequest(card.getId()));
                break;
            case Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD:
                call = creditCardWS.replaceCreditCard(subscription.getSubscriberCreditCardId(), new ReplaceCreditCardRequest(card.getId()));
                break;
            case Codes.REQUEST_CODE_SUSPENDED_CHANGE_CARD:
                call = changeCreditCardForSuspendedSubscription(creditCardWS, card);
                break;
        }
        call.enqueue(new SetCreditCardImpl(requestCode));
    }

    /**
     * For a suspended subscription, an expired current card is replaced, and any other card is
     * swapped by assigning the new one.
     */
    private Call<CreditCard> changeCreditCardForSuspendedSubscription(CreditCardWS creditCardWS, CreditCard card) {
        CreditCard currentCard = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
        if (currentCard.isExpired()) {
            return creditCardWS.replaceCreditCard(subscription.getSubscriberCreditCardId(), new ReplaceCreditCardRequest(card.getId()));
        }
        return creditCardWS.setCreditCardForSubscription(subscription.getId(), new SetCreditCardRequest(card.getId()));
    }

    @Override
    public void onAddNewCardClicked(int requestCode) {
        if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
            UpdatePaymentActivity.start(this, subscription, false, R.string.aup_expired_card_message, requestCode);
        } else if (requestCode == Codes.REQUEST_CODE_SUSPENDED_CHANGE_CARD) {
            UpdatePaymentActivity.start(this, subscription, R.string.aup_expired_card_message, R.string.update_card_and_pay, requestCode);
        } else {
            UpdatePaymentActivity.start(this, subscription, false, requestCode);
        }
    }

    /**
     * Uses the card on file and the failed-payment total from the last showFailedPayments run.
     * UnsuspendDialog reports back through onUnsuspended or onError.
     */
    public void onChargeButtonClicked(View view) {
        CreditCard creditCard = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
        PaymentDetails paymentDetails = new PaymentDetails();
        paymentDetails.setCardOnFile(creditCard);
        paymentDetails.setCustomerTotal(totalDueAmount);
        new UnsuspendDialog(this, this, subscription, paymentDetails).show();
    }

    /**
     * Same refresh path as UnsuspendSubscriptionResponse: store the returned subscription, redraw
     * everything and reload failed payments.
     */
    @Override
    public void onUnsuspended(Subscription subscription) {
        this.subscription = subscription;
        setResult(Codes.RESULT_CODE_REFRESH);
        populateViews();
        loadFailedPayments();
    }

    @Override
    public void onError() {
    }

    /**
     * Handles the response to any card assignment or replacement. The request code chosen by
     * onCardSelected decides what follows: an unsuspend or a success toast.
     */
    private class SetCreditCardImpl implements retrofit2.Callback<CreditCard> {

        private final int requestCode;

        public SetCreditCardImpl(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(@NonNull retrofit2.Call<CreditCard> call, @NonNull retrofit2.Response<CreditCard> response) {
            // When handleError reports an error, processing stops only if there is no body.
            if (ErrorResponseHelper.handleError(PropertyDetailsActivity.this, response)) {
                if (response.body() == null) {
                    return;
                }
            }

            // The returned card is cached and becomes the subscription's card before the views are
            // redrawn, so populateCardData finds it in the singleton.
            CreditCardsSingleton.getInstance().put(response.body());
            subscription.setSubscriberCreditCardId(response.body().getId());
            populateCardData();
            setResult(Codes.RESULT_CODE_REFRESH);
            // In the suspended flow, the card update is followed by the unsuspend call instead of
            // a toast.
            if (requestCode == Codes.REQUEST_CODE_SUSPENDED_CHANGE_CARD) {
                ServiceBuilder.getSubscriptionWS().unsuspendSubscription(subscription.getId()).enqueue(new UnsuspendSubscriptionResponse());
            } else {
                int toastMessage;
                // Codes other than change and update-expired get the "card added" toast.
                if (requestCode == Codes.REQUEST_CODE_CHANGE_CARD) {
                    toastMessage = R.string.card_changed;
                } else if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
                    toastMessage = R.string.card_updated;
                } else {
                    toastMessage = R.string.card_added;
                }
                SuperToast.show(PropertyDetailsActivity.this, toastMessage, R.style.ToastSuccess);
            }
        }

        @Override
        public void onFailure(@NonNull retrofit2.Call<CreditCard> call, @NonNull Throwable t) {
            Timber.e(t);
            ErrorResponseHelper.handleFailure(PropertyDetailsActivity.this, t);
        }
    }

    /**
     * Every path ends either in showFailedPayments or in hideFailedPayments, so the section is
     * never left showing rows from before a reload.
     */
    private class GetFailedPaymentsResponse implements retrofit2.Callback<List<FailedPayment>> {
        @Override
        public void onResponse(@NonNull retrofit2.Call<List<FailedPayment>> call, @NonNull retrofit2.Response<List<FailedPayment>> response) {
            if (ErrorResponseHelper.handleError(PropertyDetailsActivity.this, response)) {
                if (response.body() == null) {
                    hideFailedPayments();
                    return;
                }
            }
            // An empty or null body hides the section.
            if (Util.isListEmpty(response.body())) {
                hideFailedPayments();
            } else {
                showFailedPayments(response.body());
            }
        }

        @Override
        public void onFailure(@NonNull retrofit2.Call<List<FailedPayment>> call, @NonNull Throwable t) {
            Timber.e(t);
            ErrorResponseHelper.handleFailure(PropertyDetailsActivity.this, t);
            hideFailedPayments();
        }
    }

    /**
     * Receives the unsuspended subscription. After an error, it stops only when there is no body.
     */
    private class UnsuspendSubscriptionResponse implements retrofit2.Callback<Subscription> {

        @Override
        public void onResponse(@NonNull retrofit2.Call<Subscription> call, @NonNull retrofit2.Response<Subscription> response) {
            if (ErrorResponseHelper.handleError(PropertyDetailsActivity.this, response)) {
                if (response.body() == null) {
                    return;
                }
            }
            // The server copy replaces local state, so the suspension message, card buttons and
            // billing text are redrawn from it.
            subscription = response.body();
            setResult(Codes.RESULT_CODE_REFRESH);
            populateViews();
            loadFailedPayments();
        }

        @Override
        public void onFailure(@NonNull retrofit2.Call<Subscription> call, @NonNull Throwable t) {
            Timber.e(t);
            ErrorResponseHelper.handleFailure(PropertyDetailsActivity.this, t);
            // On network failure the overdue section is hidden as well.
            hideFailedPayments();
        }
    }
}
