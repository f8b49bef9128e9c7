package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.content.Intent;

public class OopChargeRequestDoFragment extends DispatchOverviewFragment {

    @Override
    protected void populateFields() {
        super.populateFields();
        populateStartingDate();
        populateServicer();
        addBtnForOopChargeRequest();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 202 is the request code ActivityDoFragment uses to open OopChargeRequestActivity. Result
        // 100 is passed on to the host activity's caller before the host closes.
        if (requestCode == 202 && resultCode == 100 && getActivity() != null) {
            getActivity().setResult(100);
            getActivity().finish();
        }
    }
}
