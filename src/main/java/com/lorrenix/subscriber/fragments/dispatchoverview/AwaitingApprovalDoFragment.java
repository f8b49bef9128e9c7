/*
 * Shows a dispatch that is waiting for the customer to say whether the job is done. With no
 * acceptance or a pending one, it shows the approval message and a button. With a NO answer, it
 * shows the not-completed container with a change-answer link. Other statuses show neither. Both
 * controls open CustomerAcceptanceActivity, and an OK result closes the host activity.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.CustomerAcceptanceActivity;
import com.lorrenix.subscriber.entities.CustomerAcceptance;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;

public class AwaitingApprovalDoFragment extends DispatchOverviewFragment {

    /**
     * Shared by both buttons, so either answer path ends the same way in onActivityResult.
     */
    private static final int REQUEST_CODE_CUSTOMER_ACCEPTANCE = 200;
    private TextView tvMessage;

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // The message view is looked up inside vgAwaitingApprovalContainer, so super.initViews
        // must run first.
        tvMessage = (TextView) vgAwaitingApprovalContainer.findViewById(R.id.fdo_awaiting_approval_message);
    }

    @Override
    protected void populateFields() {
        super.populateFields();
        populateStartingDate();
        populateServicer();
        CustomerAcceptance customerAcceptance = dispatch.getCustomerAcceptance();
        // A missing acceptance is treated the same as PENDING.
        if (customerAcceptance == null || customerAcceptance.getStatus() == CustomerAcceptanceStatus.PENDING) {
            tvMessage.setText(R.string.customer_approval_message);
            vgAwaitingApprovalContainer.setVisibility(View.VISIBLE);
            vgAwaitingApprovalContainer.findViewById(R.id.fdo_btn_is_completed).setOnClickListener(v -> {
                CustomerAcceptanceActivity.open(AwaitingApprovalDoFragment.this, REQUEST_CODE_CUSTOMER_ACCEPTANCE, dispatch);
            });
        } else if (customerAcceptance.getStatus() == CustomerAcceptanceStatus.NO) {
            vgJobNotCompletedContainer.setVisibility(View.VISIBLE);
            vgJobNotCompletedContainer.findViewById(R.id.fdo_change_answer).setOnClickListener(view -> {
                CustomerAcceptanceActivity.open(AwaitingApprovalDoFragment.this, REQUEST_CODE_CUSTOMER_ACCEPTANCE, dispatch);
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CUSTOMER_ACCEPTANCE && resultCode == Activity.RESULT_OK) {
            // An OK result from either button closes the host activity, not just this fragment.
            getActivity().finish();
        }
    }
}
