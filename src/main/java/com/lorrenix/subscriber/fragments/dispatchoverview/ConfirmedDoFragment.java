/*
 * Shows a confirmed dispatch with add-to-calendar and cancel controls, and enables cancel only
 * while more than a day remains before the start.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.view.View;

import java.util.Calendar;

public class ConfirmedDoFragment extends DispatchOverviewFragment {

    @Override
    protected void populateFields() {
        super.populateFields();
        populateAddToCalendar();
        populateServicer();

        btnAddToCalendar.setVisibility(View.VISIBLE);
        cancelContainer.setVisibility(View.VISIBLE);

        checkIfCancellable();
    }

    private void checkIfCancellable() {
        // Without a start time, the cancel button and question mark keep whatever state they had
        // before.
        if (dispatch.getStarting() == null) {
            return;
        }
        Calendar today = Calendar.getInstance();
        // Cloned so that subtracting a day leaves the dispatch's own start unchanged. Example: for
        // a start at 10:00 on the 5th, the cutoff is 10:00 on the 4th. At 09:59 on the 4th cancel
        // is enabled; from 10:00 on, it is not.
        Calendar tomorrow = (Calendar) dispatch.getStarting().clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, -1);
        boolean canBeCanceled = today.before(tomorrow);
        btnCancel.setEnabled(canBeCanceled);
        btnCancelDisabledQuestion.setVisibility(canBeCanceled ? View.GONE : View.VISIBLE);
    }
}
