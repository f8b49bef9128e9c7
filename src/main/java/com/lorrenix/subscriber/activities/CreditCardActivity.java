/*
 * Shows the subscriber's credit card on file and lets them replace it. `onCreate` requests the
 * card from the subscriber web service, with the activity as the callback. `onResponse` fills the
 * icon, masked number and expiry unless the error helper handles the response. The add button
 * opens `UpdatePaymentActivity` with this screen's extras. When that screen returns the card-saved
 * code, the views are cleared and the same request runs again, so `onResponse` repaints them.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreditCardActivity extends CollapsingToolbarActivity
        implements Callback<CreditCard> {

    /**
     * Matches the return from `UpdatePaymentActivity` in `onActivityResult`.
     */
    private static final int UPDATE_PAYMENT_REQUEST_CODE = 200;

    private ImageView ivIcon;
    private TextView tvNumbers;
    private TextView tvDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);

        initViews();
        setupToolbar(R.string.update_payment);

        ServiceBuilder.getSubscriberWS().getCreditCard().enqueue(this);
    }

    private void initViews() {
        ivIcon = findViewById(R.id.acc_icon);
        tvNumbers = findViewById(R.id.acc_number_label);
        tvDate = findViewById(R.id.acc_date_label);
    }

    private void populateCreditCard(CreditCard cc) {
        // A null body and a card reporting itself empty both get the "add card" icon and label.
        if (cc != null && !cc.isEmpty()) {
            ivIcon.setImageResource(cc.getCreditCardType().iconRes);
            tvNumbers.setText(cc.getHiddenNumber());
            // The expiry is wrapped in parentheses, so an expiry "X" shows as "(X)".
            tvDate.setText(String.format("(%s)", cc.getExpDate()));
        } else {
            ivIcon.setImageResource(R.drawable.ic_cc_add);
            tvNumbers.setText(R.string.add_cc);
            tvDate.setText(null);
        }
    }

    public void addCreditCardClicked(View v) {
        Intent intent = new Intent(this, UpdatePaymentActivity.class);
        // Hands on the "subscription" extra that Settings gave this screen.
        intent.putExtras(getIntent());
        startActivityForResult(intent, UPDATE_PAYMENT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request or result code leaves the displayed card as it is.
        if (requestCode == UPDATE_PAYMENT_REQUEST_CODE
                && resultCode == Codes.RESULT_CODE_CARD_SAVED) {
            // clear fields and reload the credit card
            ivIcon.setImageResource(R.drawable.ic_cc_add);
            tvNumbers.setText(null);
            tvDate.setText(null);

            ServiceBuilder.getSubscriberWS().getCreditCard().enqueue(this);
        }
    }

    @Override
    public void onResponse(Call<CreditCard> call, Response<CreditCard> response) {
        // When the helper reports an error, the views keep whatever they showed before.
        if (ErrorResponseHelper.handleError(this, response))
            return;

        populateCreditCard(response.body());
    }

    @Override
    public void onFailure(Call<CreditCard> call, Throwable t) {
        ErrorResponseHelper.handleFailure(this, t);
    }
}
