/*
 * Shows a payment popup for resuming a suspended subscription: the constructor fills the inherited
 * views with the card's icon, its masked number and a pay button that shows the formatted total.
 * Tapping the button swaps it for a progress view and enqueues an unsuspend request for the
 * subscription's id, with this dialog as the Retrofit callback. Both a response and a failure
 * report to the PaymentCallback and then close the dialog, and closing cancels a request that has
 * been enqueued.
 */
package com.lorrenix.subscriber.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.PaymentDetails;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnsuspendDialog extends SuperPopupDialog implements SuperPopupDialog.OnClickListener, Callback<Subscription> {

    /**
     * Receives the outcome: onUnsuspended gets the response body on success, and onError is called
     * for an error response or a network failure.
     */
    public interface PaymentCallback {
        void onUnsuspended(Subscription newSubscription);

        void onError();
    }

    private Activity activity;
    private Call<Subscription> unsuspendSubscriptionCall;
    private final PaymentCallback callback;
    private Subscription subscription;
    private final PaymentDetails paymentDetails;

    public UnsuspendDialog(Activity activity, PaymentCallback callback, Subscription subscription, PaymentDetails paymentDetails) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        this.subscription = subscription;
        this.paymentDetails = paymentDetails;
        populateFields();
    }

    private void populateFields() {
        ivIcon.setVisibility(View.GONE);
        setTitle(R.string.dp_title);
        // The card type's icon is drawn to the left of the message text.
        tvMessage.setCompoundDrawablesWithIntrinsicBounds(paymentDetails.getCardOnFile().getCreditCardType().iconRes, 0, 0, 0);
        ((LinearLayout.LayoutParams) tvTitle.getLayoutParams()).topMargin = ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_margin);
        ((LinearLayout.LayoutParams) tvMessage.getLayoutParams()).topMargin = ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_margin);
        setMessage(paymentDetails.getCardOnFile().getHiddenNumber());
        setActionButton(getContext().getString(R.string.dp_pay_button, paymentDetails.getTotalFormatted()), this::onActionButtonClick);
    }

    @Override
    public void onActionButtonClick(SuperPopupDialog dialog) {
        // Hiding the button before enqueueing stops further taps from starting a second request
        // while this one is running.
        btnAction.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        unsuspendSubscriptionCall = ServiceBuilder.getSubscriptionWS().unsuspendSubscription(subscription.getId());
        unsuspendSubscriptionCall.enqueue(this);
    }

    @Override
    public void onResponse(Call<Subscription> call, Response<Subscription> response) {
        // handleError returns true when it has handled an error response using the activity; only
        // then does the error path run, so a false result is treated as success.
        if (ErrorResponseHelper.handleError(activity, response)) {
            callback.onError();
            dismiss();
            return;
        }
        callback.onUnsuspended(response.body());
        dismiss();
    }

    @Override
    public void dismiss() {
        // isExecuted becomes true once enqueue has run, so dismissing before any tap skips cancel.
        if (unsuspendSubscriptionCall != null && unsuspendSubscriptionCall.isExecuted()) {
            unsuspendSubscriptionCall.cancel();
        }
        super.dismiss();
    }

    @Override
    public void onFailure(Call<Subscription> call, Throwable t) {
        callback.onError();
        dismiss();
        // The failure is handled after dismiss, using the dialog's context.
        ErrorResponseHelper.handleFailure(getContext(), t);
    }
}
