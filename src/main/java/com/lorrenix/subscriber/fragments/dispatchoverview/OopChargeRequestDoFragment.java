/*
 * Shows a dispatch with an Oop charge request: the base fields, its start and servicer, then the
 * request button added through the base helper.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

public class OopChargeRequestDoFragment extends DispatchOverviewFragment {

    @Override
    protected void populateFields() {
        super.populateFields();
        populateStartingDate();
        populateServicer();
        addBtnForOopChargeRequest();
    }
}
