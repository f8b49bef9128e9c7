/*
 * Shows a canceled dispatch. If it never got a start time, it lists the requested time slots;
 * otherwise it shows the scheduled start and servicer. The cancel controls are always hidden.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.view.View;

import com.lorrenix.subscriber.R;

public class CanceledDoFragment extends DispatchOverviewFragment {

    @Override
    protected void populateFields() {
        super.populateFields();
        if (dispatch.getStarting() == null) {
            tvPreferredTimeSlot.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_preferred_date_1, 0, 0, 0);
            // Slot 1 is read without a null check, so a dispatch without a start must carry it.
            // Slots 2 and 3 are optional.
            tvPreferredTimeSlot.setText(dispatch.getPreferredTimeSlot1().getFullDisplayTimes());
            if (dispatch.getPreferredTimeSlot2() != null) {
                tvPreferredTimeSlot2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_preferred_date_2, 0, 0, 0);
                tvPreferredTimeSlot2.setText(dispatch.getPreferredTimeSlot2().getFullDisplayTimes());
                tvPreferredTimeSlot2.setVisibility(View.VISIBLE);
            }
            if (dispatch.getPreferredTimeSlot3() != null) {
                // Unlike slots 1 and 2, slot 3 gets no leading drawable here.
                tvPreferredTimeSlot3.setText(dispatch.getPreferredTimeSlot3().getFullDisplayTimes());
                tvPreferredTimeSlot3.setVisibility(View.VISIBLE);
            }
        } else {
            populateStartingDate();
            populateServicer();
        }
        // A dispatch that is already canceled offers no cancel option.
        cancelContainer.setVisibility(View.GONE);
    }
}
