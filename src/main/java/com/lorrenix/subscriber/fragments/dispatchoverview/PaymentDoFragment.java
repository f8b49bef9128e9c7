/*
 * Shows the payment step of a dispatch overview. Once the view is created, it requests payment
 * details for the dispatch's confirmation number. A good response stores those details, fills the
 * total, the card on file and the line item rows, and enables the pay button. Pay opens a
 * PaymentDialog seeded with the stored details, and a completed payment sets a refresh result and
 * finishes the activity. Tapping the details header toggles the dispatch fields, and the current
 * state is kept in that view's Boolean tag.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.PaymentDialog;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.PaymentDetails;
import com.lorrenix.subscriber.entities.PaymentLineItem;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Receives two kinds of callback: the Retrofit result of the payment details request, and the
 * outcome of the payment dialog.
 */
public class PaymentDoFragment extends DispatchOverviewFragment implements Callback<PaymentDetails>, PaymentDialog.PaymentCallback {

    private TextView tvDetailsTotal, tvCopay, tvOutOfPocket, tvAccountCreditsCopay, tvTotal, tvLabel, tvCard;
    private ViewGroup vgCoPayContainer, vgAccountCreditsCoPayContainer, vgOutOfPocketContainer, vgCardContainer;
    private LinearLayout llLineItemsContainer;
    private View vDetailsTotalDivider, vDetailsShadow;
    protected View btnPay;
    /**
     * Kept so onDestroy can cancel the request if it is still pending.
     */
    private Call<PaymentDetails> paymentDetailsCall;

    /**
     * Null until populateLineItems runs on a non-empty response; PaymentDialog receives whatever
     * this holds when pay is tapped.
     */
    protected PaymentDetails paymentDetails;

    private PaymentDialog paymentDialog;

    @Override
    protected int getFragmentLayoutRes() {
        return R.layout.fragment_do_payment;
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // The tag must be set before any click, because onDetailsClicked unboxes it and a null tag
        // would throw. Starting at false makes the first tap show the fields with the up arrow,
        // and each tap flips it.
        rootView.findViewById(R.id.fpay_details_container).setTag(false);
        rootView.findViewById(R.id.fpay_details_container).setOnClickListener(this::onDetailsClicked);
        vDetailsTotalDivider = rootView.findViewById(R.id.fpay_details_total_divider);
        tvDetailsTotal = rootView.findViewById(R.id.fpay_details_total);
        vDetailsShadow = rootView.findViewById(R.id.fpay_details_shadow);
        llLineItemsContainer = rootView.findViewById(R.id.fpay_line_items_container);
        tvLabel = rootView.findViewById(R.id.fpay_total_label);
        // The same choice picks the label of the customer total row added in populateLineItems, so
        // the header and the row agree.
        if (dispatch.hasNewPaymentData()) {
            tvLabel.setText(R.string.charge_to_customer);
        } else {
            tvLabel.setText(R.string.amount_due);
        }
        tvTotal = rootView.findViewById(R.id.fpay_total_value);
        vgCardContainer = rootView.findViewById(R.id.fpay_card_container);
        tvCard = rootView.findViewById(R.id.fpay_card);
        btnPay = rootView.findViewById(R.id.fpay_pay_btn);
        btnPay.setOnClickListener(v -> onPayClicked());
        vgCoPayContainer = rootView.findViewById(R.id.fpay_co_pay_container);
        tvCopay = rootView.findViewById(R.id.fpay_co_pay);
        vgAccountCreditsCoPayContainer = rootView.findViewById(R.id.fpay_account_credits_co_pay_container);
        tvAccountCreditsCopay = rootView.findViewById(R.id.fpay_account_credits_co_pay);
        vgOutOfPocketContainer = rootView.findViewById(R.id.fpay_out_of_pocket_container);
        tvOutOfPocket = rootView.findViewById(R.id.fpay_out_of_pocket);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The call is asynchronous, and its result arrives in onResponse or onFailure on this
        // fragment.
        paymentDetailsCall = ServiceBuilder.getDispatchWS().getPaymentDetails(dispatch.getConfirmationNumber());
        paymentDetailsCall.enqueue(this);
    }

    @Override
    protected void populateFields() {
        super.populateFields();
        populateStartingDate();
        // The time slot, confirmation number and cash-out info start hidden. onDetailsClicked can
        // later show the confirmation number, and the time slot too if it has text.
        tvPreferredTimeSlot.setVisibility(View.GONE);
        tvConfirmationNumber.setVisibility(View.GONE);
        tvCashOutInfo.setVisibility(View.GONE);
        // Uses the dispatch's own customer total, while the large total below comes from the
        // fetched PaymentDetails.
        tvDetailsTotal.setText(getString(R.string.total_dollars, StringUtil.formatDollarValue(dispatch.getCustomerTotal())));
        populateServicer();
    }

    @Override
    protected void populateServicer() {
        // Without a servicer name, tvServicer keeps whatever text it had, and onDetailsClicked
        // leaves it alone while that text is empty.
        if (getServicerName() != null) {
            tvServicer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrench_small, 0, 0, 0);
            tvServicer.setText(getServicerName());
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a late response from updating views of a destroyed fragment, and the
        // open dialog is dismissed with it.
        if (paymentDetailsCall != null) {
            paymentDetailsCall.cancel();
        }
        if (paymentDialog != null) {
            paymentDialog.dismiss();
        }
        super.onDestroy();
    }

    public void onDetailsClicked(View v) {
        boolean collapsed = (boolean) v.getTag();

        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, collapsed ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up, 0);
        // If the tag was true the fields are hidden, and if false they are shown.
        int visibility = collapsed ? View.GONE : View.VISIBLE;
        tvSubtitle.setVisibility(visibility);
        tvLocation.setVisibility(visibility);
        tvConfirmationNumber.setVisibility(visibility);
        // Rows with empty text are never made visible, so an absent time slot or servicer stays
        // hidden.
        if (tvPreferredTimeSlot.getText().length() > 0) {
            tvPreferredTimeSlot.setVisibility(visibility);
        }
        if (tvServicer.getText().length() > 0) {
            tvServicer.setVisibility(visibility);
        }
        vDetailsTotalDivider.setVisibility(visibility);
        vDetailsShadow.setVisibility(visibility);
        tvDetailsTotal.setVisibility(visibility);
        v.setTag(!collapsed);
    }

    public void onPayClicked() {
        // Only one dialog exists at a time, and each tap builds a new one with the current
        // paymentDetails.
        if (paymentDialog != null) {
            paymentDialog.dismiss();
        }

        paymentDialog = new PaymentDialog(getActivity(), this, dispatch, paymentDetails);
        paymentDialog.show();
    }

    @Override
    public void onPayed(Dispatch dispatch) {
        // The launching activity receives Codes.RESULT_CODE_REFRESH when this one finishes.
        getActivity().setResult(Codes.RESULT_CODE_REFRESH);
        getActivity().finish();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onResponse(Call<PaymentDetails> call, Response<PaymentDetails> response) {
        // When ErrorResponseHelper.handleError returns true, nothing more is done with the
        // response.
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            return;
        }

        if (response.body() == null) {
            Timber.d("No Payment details");
            SuperToast.show(this, R.string.error_general, R.style.ToastError);
            return;
        }

        // Enabled only after details arrive, so a dialog opened from this button gets a non-null
        // paymentDetails.
        btnPay.setEnabled(true);

        populateLineItems(response.body());
    }

    private void populateLineItems(PaymentDetails payment) {
        // Stored first because populateCreditCard reads the field, not the parameter.
        paymentDetails = payment;

        tvTotal.setText(paymentDetails.getTotalFormatted());
        populateCreditCard();

        // getLineItems is a list of groups. With two groups the output is group 0's items, a
        // spacer, group 1's items, then the customer total row. With no groups the loop never runs
        // and no total row is added.
        int size = payment.getLineItems().size();
        for (int i = 0; i < size; i++) {
            for (PaymentLineItem lineItem : payment.getLineItems().get(i)) {
                // Items with an amount of zero or less are skipped. A copay or out-of-pocket item
                // fills its own fixed row instead of being added to the list.
                if (lineItem.getAmount() > 0) {
                    if (lineItem.isCoPay()) {
                        populateCoPay(lineItem);
                        continue;
                    }
                    if (lineItem.isOutOfPocket()) {
                        populateOutOfPocket(lineItem);
                        continue;
                    }
                    addLineItemView(lineItem);
                }
            }
            // A spacer separates groups; the customer total follows the last group
            if (i + 1 < size) {
                addLineItemView(null);
            } else {
                // This row is built locally from payment.getCustomerTotal() rather than coming
                // from the server's item list.
                PaymentLineItem customerTotalLineItem = new PaymentLineItem();
                customerTotalLineItem.setAmount(payment.getCustomerTotal());
                if (dispatch.hasNewPaymentData()) {
                    customerTotalLineItem.setLabel("Charge to Customer");
                } else {
                    customerTotalLineItem.setLabel("Amount Due");
                }
                addLineItemView(customerTotalLineItem);
            }
        }


    }

    private void populateCreditCard() {
        CreditCard cardOnFile = paymentDetails.getCardOnFile();
        // Without a card on file, the card container is hidden.
        if (cardOnFile != null){
            tvCard.setCompoundDrawablesWithIntrinsicBounds(cardOnFile.getCreditCardType().iconRes, 0, 0, 0);
            tvCard.setText(cardOnFile.getHiddenNumber());
            vgCardContainer.setVisibility(View.VISIBLE);
        } else {
            vgCardContainer.setVisibility(View.GONE);
        }

    }

    private void addLineItemView(PaymentLineItem lineItem) {
        // The response can arrive after the fragment has detached, when there is no context to
        // inflate views with.
        if (getActivity() == null) {
            return;
        }

        View view;
        if (lineItem != null) {
            ViewGroup lineItemView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_payment_line, llLineItemsContainer, false);
            TextView label = lineItemView.findViewById(R.id.ipl_label);
            label.setText(lineItem.getLabel());
            TextView amount = lineItemView.findViewById(R.id.ipl_amount);
            amount.setText(lineItem.getFormattedAmount());
            if (lineItem.isBoldItem()) {
                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.roboto_medium);
                label.setTypeface(typeface);
                amount.setTypeface(typeface);
            }
            view = lineItemView;
        } else {
            // A null item becomes a blank view with the height of R.dimen.ipl_height, used as the
            // spacer between groups.
            view = new View(getActivity());
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ResourcesUtil.getDimensionPixelSize(getActivity(),R.dimen.ipl_height)));
        }
        // Inserting at childCount - 2 keeps the container's last two children at the bottom and
        // preserves call order. For example, [A, B] becomes [X, A, B], then [X, Y, A, B].
        llLineItemsContainer.addView(view, llLineItemsContainer.getChildCount() - 2);
    }

    public void populateCoPay(PaymentLineItem lineItem) {
        // Stays null when the dispatch has no copay charge info, so the account credits row is not
        // shown.
        Integer accountCreditsUsed = null;
        if (dispatch.getCopayChargeInfo() != null) {
            accountCreditsUsed = dispatch.getCopayChargeInfo().getCopayAccountCreditsUsed();
        }
        if (accountCreditsUsed != null && accountCreditsUsed > 0) {
            // The credits are shown as a negative amount, for example 15 becomes "-" followed by
            // formatDollarValue(15). This method only ever shows that row and never hides it.
            tvAccountCreditsCopay.setText("-" + StringUtil.formatDollarValue(accountCreditsUsed));
            vgAccountCreditsCoPayContainer.setVisibility(View.VISIBLE);
        }
        tvCopay.setText(lineItem.getFormattedAmount());
        vgCoPayContainer.setVisibility(View.VISIBLE);
    }

    public void populateOutOfPocket(PaymentLineItem lineItem) {
        tvOutOfPocket.setText(lineItem.getFormattedAmount());
        vgOutOfPocketContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(Call<PaymentDetails> call, Throwable t) {
        // Network or conversion failures are logged and then passed to ErrorResponseHelper; the
        // pay button is not enabled on this path.
        Timber.e(t);
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }
}
