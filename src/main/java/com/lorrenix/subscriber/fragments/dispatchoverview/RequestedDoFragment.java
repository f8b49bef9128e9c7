/*
 * Fills the overview for a requested dispatch with up to three preferred time slots and shows the
 * cancel option.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.view.View;

import com.lorrenix.subscriber.R;

public class RequestedDoFragment extends DispatchOverviewFragment {

    @Override
    protected void populateFields() {
        super.populateFields();
        tvPreferredTimeSlot.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_preferred_date_1, 0, 0, 0);
        // Slot 1 is read without a null check, so a requested dispatch must have one. Slots 2 and
        // 3 are shown only when present and hidden otherwise.
        tvPreferredTimeSlot.setText(dispatch.getPreferredTimeSlot1().getFullDisplayTimes());
        if (dispatch.getPreferredTimeSlot2() != null) {
            tvPreferredTimeSlot2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_preferred_date_2, 0, 0, 0);
            tvPreferredTimeSlot2.setText(dispatch.getPreferredTimeSlot2().getFullDisplayTimes());
            tvPreferredTimeSlot2.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot2.setVisibility(View.GONE);
        }
        if (dispatch.getPreferredTimeSlot3() != null) {
            tvPreferredTimeSlot3.setText(dispatch.getPreferredTimeSlot3().getFullDisplayTimes());
            tvPreferredTimeSlot3.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot3.setVisibility(View.GONE);
        }
        // Cancelling is offered on every requested dispatch, since nothing here depends on
        // dispatch state.
        cancelContainer.setVisibility(View.VISIBLE);
    }

}
