/*
 * Shows an in-progress dispatch using the base fields plus the scheduled start and servicer.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

public class InProgressDoFragment extends DispatchOverviewFragment {

    @Override
    protected void populateFields() {
        super.populateFields();
        populateStartingDate();
        populateServicer();
    }
}
