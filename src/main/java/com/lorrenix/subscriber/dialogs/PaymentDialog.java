/*
 * Shows the card on file and the total, pays for a dispatch on the action tap, then turns into a
 * success screen. The first tap hides the button, shows progress and enqueues the pay call with
 * the dispatch's confirmation number, with this dialog receiving the response. Success sets payed,
 * swaps in the success icon, title and rate button and stores the returned dispatch; an error
 * response or failure reports onError and dismisses. The payed flag sends later taps to the rating
 * step, and dismiss reports the paid dispatch through onPayed.
 */
package com.lorrenix.subscriber.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.PaymentDetails;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentDialog extends SuperPopupDialog
        implements SuperPopupDialog.OnClickListener, Callback<Dispatch> {

    public interface PaymentCallback {

        void onPayed(Dispatch dispatch);

        void onError();
    }

    private final PaymentCallback callback;
    private Dispatch dispatch;
    private Call<Dispatch> payCall;
    private Activity activity;
    private boolean payed;

    private final PaymentDetails paymentDetails;

    public PaymentDialog(Activity context, PaymentCallback callback,
                         Dispatch dispatch, PaymentDetails paymentDetails) {
        super(context);
        this.activity = context;
        this.callback = callback;
        this.dispatch = dispatch;
        this.paymentDetails = paymentDetails;
        // Runs after paymentDetails is stored, since it reads the card and the total from it.
        populateFields();
    }

    private void populateFields() {
        ivIcon.setVisibility(View.GONE);
        setTitle(R.string.dp_title);
        // The card type's icon is drawn to the left of the masked card number in the message view.
        tvMessage.setCompoundDrawablesWithIntrinsicBounds(paymentDetails.getCardOnFile()
                .getCreditCardType().iconRes, 0, 0, 0);
        ((LinearLayout.LayoutParams) tvMessage.getLayoutParams()).topMargin =
                ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_half_margin);
        setMessage(paymentDetails.getCardOnFile().getHiddenNumber());
        // The formatted total fills the argument of the dp_pay_button string.
        setActionButton(getContext().getString(
                R.string.dp_pay_button, paymentDetails.getTotalFormatted()), this);
    }

    @Override
    public void onActionButtonClick(SuperPopupDialog dialog) {
        // After payment, the rating screen opens only if the servicer can solve the issue and
        // customer acceptance is YES or EXPIRED; otherwise the button only closes the dialog.
        if (payed) {
            if (dispatch.isServicerCanSolveIssue() &&
                    dispatch.getCustomerAcceptance() != null &&
                    (dispatch.getCustomerAcceptance().getStatus() == CustomerAcceptanceStatus.YES ||
                    dispatch.getCustomerAcceptance().getStatus() == CustomerAcceptanceStatus.EXPIRED)) {
                RateDispatchActivity.open(getContext(), dispatch);
            }
            dismiss();
            return;
        }
        btnAction.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        payCall = ServiceBuilder.getDispatchWS().pay(dispatch.getConfirmationNumber());
        payCall.enqueue(this);
    }

    @Override
    public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
        // A true result from handleError counts as a failed payment: payed stays false, so the
        // dismiss below does not call onPayed.
        if (ErrorResponseHelper.handleError(activity, response)) {
            callback.onError();
            dismiss();
            return;
        }
        payed = true;
        setIcon(R.drawable.ic_payment_success);
        setTitle(R.string.dp_success_title);
        tvMessage.setVisibility(View.GONE);
        vProgress.setVisibility(View.GONE);
        btnAction.setText(R.string.dp_rate_button);
        btnAction.setVisibility(View.VISIBLE);
        // The response body replaces the dispatch, so the rating check and onPayed see its state
        // after payment.
        dispatch = response.body();
    }

    @Override
    public void dismiss() {
        // Cancelling a pending call makes Retrofit deliver onFailure with a cancelled call, which
        // onFailure ignores.
        if (payCall != null && payCall.isExecuted()) {
            payCall.cancel();
        }
        // onPayed fires on this path after success, however the dialog is closed, whether by the
        // rate button or otherwise.
        if (payed) {
            callback.onPayed(dispatch);
        }
        super.dismiss();
    }

    @Override
    public void onFailure(Call<Dispatch> call, Throwable t) {
        // A call cancelled by dismiss is the user closing the dialog, not a failure.
        if (call.isCanceled()) {
            return;
        }
        // The callback is told before the dialog closes; since payed is false here, dismiss adds
        // no onPayed.
        callback.onError();
        dismiss();
        ErrorResponseHelper.handleFailure(getContext(), t);
    }
}
