/*
 * onCreate starts two requests at the same time: the pending charge request details, answered by
 * this activity's own onResponse and onFailure, and the decline reasons. Either one may arrive
 * first, so both handlers call populateButtons, which shows a button only once the data it needs
 * exist. Each button handler opens a popup through showDialog and keeps it in the dialog field.
 * accept and decline send the change, and ChargeRequestChangedCallback dismisses that popup.
 * Accepting with a CVC first exchanges the CVC for a Stripe token and sends only the token id.
 */
package com.lorrenix.subscriber.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.OopAcceptDialog;
import com.lorrenix.subscriber.dialogs.OopCashOutDialog;
import com.lorrenix.subscriber.dialogs.OopDeclineDialog;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.ChargeRequestDetails;
import com.lorrenix.subscriber.entities.ChargeRequestElement;
import com.lorrenix.subscriber.entities.DeclineReason;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.requests.OopChargeAcceptRequest;
import com.lorrenix.subscriber.entities.requests.OopChargeDeclineRequest;
import com.lorrenix.subscriber.entities.responses.StripeTokenResponse;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.network.stripe.StripeServiceBuilder;
import com.lorrenix.subscriber.utils.StringUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the pending out-of-pocket charge request of a dispatch and lets the subscriber accept it
 * (with the card's CVC), decline it with a reason, or cash out where the dispatch offers it.
 * Returns result 100 once the charge request changed.
 */
public class OopChargeRequestActivity extends CollapsingToolbarActivity implements Callback<ChargeRequestDetails> {

    /**
     * Decline reason action that stands for cashing out instead of having the repair done.
     */
    private static final String ACTION_CASH_OUT = "cash_out";

    /**
     * Read from the launching intent. onCreate calls getTitle on it right away, so the activity
     * must be opened with a dispatch in the "dispatch" extra.
     */
    private Dispatch dispatch;
    /**
     * Null until the details response succeeds; populateButtons treats null as not pending.
     */
    private ChargeRequestDetails chargeRequest;
    /**
     * Null until the decline reasons arrive; while it is null, decline and cash out stay hidden.
     */
    private List<DeclineReason> declineReasons;

    // views
    private TextView tvDescription;
    private TextView tvTotal;
    private ViewGroup vgElementsContainer;
    private View vProgress;
    private View btnAccept;
    private View btnDecline;
    private View btnCashOut;
    /**
     * The popup currently open. The request callbacks dismiss it, so every popup must be opened
     * through showDialog.
     */
    private SuperPopupDialog dialog;

    /**
     * The caller gets the outcome in onActivityResult under requestCode.
     */
    public static void open(Activity activity, int requestCode, Dispatch dispatch) {
        Intent intent = new Intent(activity, OopChargeRequestActivity.class);
        intent.putExtra("dispatch", dispatch);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity overload, but the result is delivered to the fragment.
     */
    public static void open(Fragment fragment, int requestCode, Dispatch dispatch) {
        Intent intent = new Intent(fragment.getActivity(), OopChargeRequestActivity.class);
        intent.putExtra("dispatch", dispatch);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oop_charge_request);
        setupToolbar(R.string.ds_oop_charge_request);

        // The key must match the one used by both open methods.
        dispatch = getIntent().getParcelableExtra("dispatch");

        ((TextView) findViewById(R.id.aocr_title)).setText(dispatch.getTitle());
        tvDescription = findViewById(R.id.aocr_description);
        tvTotal = findViewById(R.id.aocr_total);
        vgElementsContainer = findViewById(R.id.aocr_elements_container);
        vProgress = findViewById(R.id.aocr_progress);
        btnAccept = findViewById(R.id.aocr_accept_button);
        btnDecline = findViewById(R.id.aocr_decline_button);
        btnCashOut = findViewById(R.id.aocr_cash_out_button);

        // The progress view follows only the details request; the decline reasons load without it.
        vProgress.setVisibility(View.VISIBLE);
        // The dispatch is addressed by its confirmation number; the answer comes to onResponse or
        // onFailure below.
        ServiceBuilder.getDispatchWS().getPendingOopChargeRequestDetails(dispatch.getConfirmationNumber()).enqueue(this);
        ServiceBuilder.getDispatchWS().getDeclineReasons().enqueue(new Callback<List<DeclineReason>>() {
            @Override
            public void onResponse(Call<List<DeclineReason>> call, Response<List<DeclineReason>> response) {
                if (!ErrorResponseHelper.handleError(OopChargeRequestActivity.this, response)) {
                    declineReasons = response.body();
                    // The details may have arrived first, so the buttons are worked out again now
                    // that the reasons are known.
                    populateButtons();
                }
            }

            @Override
            public void onFailure(Call<List<DeclineReason>> call, Throwable t) {
                ErrorResponseHelper.handleFailure(OopChargeRequestActivity.this, t);
            }
        });
    }

    @Override
    public void onResponse(Call<ChargeRequestDetails> call, Response<ChargeRequestDetails> response) {
        // Hidden before the error check, so it also stops on an error response.
        vProgress.setVisibility(View.GONE);
        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }
        chargeRequest = response.body();

        tvDescription.setText(dispatch.getProblem());
        // Cleared first, so the container holds only this response's lines.
        vgElementsContainer.removeAllViews();
        if (chargeRequest.getSnapshot() != null) {
            for (ChargeRequestElement element : chargeRequest.getSnapshot()) {
                addLine(element.getRepairItemLabel(), StringUtil.formatDollarValue(element.getOutOfPocket()));
            }
        }
        // The credits, rewards and concession are taken off the amount; the rest is charged.
        int total = chargeRequest.getAmount();
        // Deductions of zero or less are neither listed nor subtracted. For example, amount 100
        // with credits 30, rewards 0 and concession 90 lists two negative lines and leaves a total
        // of -20.
        int[] deductions = {chargeRequest.getAccountCredits(), chargeRequest.getServiceRewards(), chargeRequest.getConcession()};
        int[] labels = {R.string.aocr_account_credits, R.string.aocr_service_rewards, R.string.aocr_concession};
        for (int i = 0; i < deductions.length; i++) {
            if (deductions[i] > 0) {
                addLine(getString(labels[i]), "-" + StringUtil.formatDollarValue(deductions[i]));
                total -= deductions[i];
            }
        }
        // Clamped so that deductions larger than the amount show 0 instead of a negative total; in
        // the example above, -20 shows as 0.
        tvTotal.setText(StringUtil.formatDollarValue(Math.max(0, total)));
        populateButtons();
    }

    private void addLine(String label, String amount) {
        // Inflated against the container but not attached, so it gets the container's layout
        // params; addView then attaches it.
        View line = LayoutInflater.from(this).inflate(R.layout.item_payment_line, vgElementsContainer, false);
        ((TextView) line.findViewById(R.id.ipl_label)).setText(label);
        ((TextView) line.findViewById(R.id.ipl_amount)).setText(amount);
        vgElementsContainer.addView(line);
    }

    @Override
    public void onFailure(Call<ChargeRequestDetails> call, Throwable t) {
        vProgress.setVisibility(View.GONE);
        ErrorResponseHelper.handleFailure(this, t);
    }

    /**
     * Accept and decline need a pending request; cash out also needs the dispatch's offer and the
     * cash-out reason.
     */
    private void populateButtons() {
        // A null chargeRequest counts as not pending. This is the case before the details arrive
        // or after they fail.
        boolean pending = chargeRequest != null && chargeRequest.isPending();
        btnAccept.setVisibility(pending ? View.VISIBLE : View.GONE);
        btnDecline.setVisibility(pending && declineReasons != null ? View.VISIBLE : View.GONE);
        // Cash out needs three things: a pending request, the dispatch's cashOutOption flag, and a
        // loaded reason whose action is cash_out.
        btnCashOut.setVisibility(pending && dispatch.isCashOutOption() && getCashOutReason() != null
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the first reason whose action is cash_out. Returns null when there is no such reason
     * or when the reasons have not loaded.
     */
    private DeclineReason getCashOutReason() {
        if (declineReasons != null) {
            for (DeclineReason reason : declineReasons) {
                if (ACTION_CASH_OUT.equals(reason.getAction())) {
                    return reason;
                }
            }
        }
        return null;
    }

    public void onAcceptClicked(View view) {
        OopAcceptDialog acceptDialog = new OopAcceptDialog(this);
        acceptDialog.showInputField(true);
        acceptDialog.setOnAcceptActionListener(new OopAcceptDialog.OnAcceptActionListener() {
            @Override
            public void onProceedWithoutCvc() {
                // With no CVC, the accept request carries a null token.
                accept(null);
            }

            @Override
            public void onCvcSelected(String cvc) {
                // The raw CVC goes only to Stripe; only the returned token id is sent to the
                // dispatch service.
                StripeServiceBuilder.getStripeWS().createCVCUpdateToken(cvc).enqueue(new Callback<StripeTokenResponse>() {
                    @Override
                    public void onResponse(Call<StripeTokenResponse> call, Response<StripeTokenResponse> response) {
                        // accept runs only when Stripe returns a token. Otherwise the popup is
                        // dismissed and an error toast is shown.
                        if (response.isSuccessful() && response.body() != null) {
                            accept(response.body().getId());
                        } else {
                            // dialog is the accept popup here, because showDialog stored it before
                            // it opened.
                            dialog.dismiss();
                            SuperToast.show(OopChargeRequestActivity.this, R.string.error_cc_cvc_invalid, R.style.ToastError);
                        }
                    }

                    @Override
                    public void onFailure(Call<StripeTokenResponse> call, Throwable t) {
                        dialog.dismiss();
                        ErrorResponseHelper.handleFailure(OopChargeRequestActivity.this, t);
                    }
                });
            }
        });
        showDialog(acceptDialog);
    }

    public void onDeclineClicked(View view) {
        OopDeclineDialog declineDialog = new OopDeclineDialog(this);
        declineDialog.setSpinnerOptions(declineReasons);
        // The decline popup passes the chosen reason id and the extra text straight to decline.
        declineDialog.setOnDeclineActionListener(this::decline);
        showDialog(declineDialog);
    }

    public void onCashOutClicked(View view) {
        OopCashOutDialog cashOutDialog = new OopCashOutDialog(this);
        // The button is shown only when getCashOutReason finds a reason, and declineReasons is not
        // changed after loading, so the lookup below finds the same reason.
        cashOutDialog.setActionButton(R.string.aocr_cash_out_dialog_action, popup -> {
            popup.showProgress();
            // Cashing out is sent as a decline with the cash_out reason and empty additional text.
            decline(getCashOutReason().getId(), "");
        });
        showDialog(cashOutDialog);
    }

    private void showDialog(SuperPopupDialog popupDialog) {
        // Stored before show, so any callback of this popup can dismiss it.
        dialog = popupDialog;
        dialog.show();
    }

    private void accept(String cvcUpdateToken) {
        // chargeRequest is set whenever the accept button is visible; the token may be null.
        ServiceBuilder.getDispatchWS()
                .acceptChargeRequest(chargeRequest.getId(), new OopChargeAcceptRequest(cvcUpdateToken))
                .enqueue(new ChargeRequestChangedCallback<>(R.string.aocr_accepted_message));
    }

    private void decline(int declineReasonId, String additional) {
        // Decline and cash out both use this call; only the reason id and the text differ.
        ServiceBuilder.getDispatchWS()
                .declineChargeRequest(chargeRequest.getId(), new OopChargeDeclineRequest(declineReasonId, additional))
                .enqueue(new ChargeRequestChangedCallback<>(R.string.aocr_declined_message));
    }

    /**
     * Closes the dialog; on success tells the caller, with result 100, that the request changed.
     */
    private class ChargeRequestChangedCallback<T> implements Callback<T> {
        /**
         * String resource id of the toast shown on success.
         */
        private final int successMessage;

        ChargeRequestChangedCallback(int successMessage) {
            this.successMessage = successMessage;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Dismissed first, so the popup closes whether the request succeeds or fails.
            dialog.dismiss();
            if (ErrorResponseHelper.handleError(OopChargeRequestActivity.this, response)) {
                return;
            }
            SuperToast.show(OopChargeRequestActivity.this, successMessage, R.style.ToastSuccess);
            // Tells the caller to reload the dispatch before this screen closes.
            setResult(Codes.RESULT_CODE_REFRESH);
            finish();
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            dialog.dismiss();
            ErrorResponseHelper.handleFailure(OopChargeRequestActivity.this, t);
        }
    }
}
