/*
 * Reuses the payment screen for a completed, invoiced dispatch and hides its pay button once the
 * parent has set up the views.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.view.View;

public class CompletedWithInvoiceDoFragment extends PaymentDoFragment {

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        btnPay.setVisibility(View.GONE);
    }
}
