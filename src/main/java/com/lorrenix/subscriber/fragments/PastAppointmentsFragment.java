/*
 * Shows the subscriber's past appointments using the shared AppointmentsFragment layout and
 * adapter, with the request-service button removed. loadAppointments attaches listeners for
 * out-of-pocket charge requests and for rating, then fetches past dispatches. The response is
 * sorted with PastDispatchSorter before it reaches the adapter. A refresh result from the rating
 * screen triggers a full reload.
 */
package com.lorrenix.subscriber.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.responses.DispatchesResponse;
import com.lorrenix.subscriber.helpers.PastDispatchSorter;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PastAppointmentsFragment extends AppointmentsFragment implements Callback<DispatchesResponse> {

    /**
     * Checked in onActivityResult; only a RESULT_CODE_REFRESH result under this code reloads the
     * list.
     */
    private static final int REQUEST_CODE_RATE_DISPATCH = 204;

    private Call<DispatchesResponse> getPastDispatchesCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.past_appointments);

        // Sets the past-specific image and text on the empty-state view that the base class
        // provides.
        tvEmptyMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calendar_image, 0, 0);
        tvEmptyMessage.setText(R.string.fa_past_empty_message);

        // With the button hidden, the list's bottom margin is set to zero so no gap is left below
        // it.
        rootView.findViewById(R.id.fa_btn_request_service).setVisibility(View.GONE);
        ((ConstraintLayout.LayoutParams) swipeRefreshLayout.getLayoutParams()).bottomMargin = 0;

        return rootView;
    }

    @Override
    public void loadAppointments() {
        super.loadAppointments();

        // Listeners are attached after super.loadAppointments(), on the adapter held by the base
        // class; each row's view carries its Dispatch as a tag.
        adapter.setOpenOopChargeListener(v -> {
            Dispatch dispatch = (Dispatch) v.getTag();
            OopChargeRequestActivity.open(this, REQUEST_CODE_OOP_CHARGE_REQUEST, dispatch);
        });

        // Only user-driven changes open the rating screen.
        adapter.setRateDispatchListener((ratingBar, rating, fromUser) -> {
            if (!fromUser) {
                return;
            }

            // Ignore repeated rating events fired within 500 ms
            if(ratingBar.getTag(R.id.tag_timestamp) != null && System.currentTimeMillis() - (long) ratingBar.getTag(R.id.tag_timestamp) < 500) {
                return;
            }

            // Stores the time of this event. A second event 300 ms later is ignored, while one 600
            // ms later opens the screen again.
            ratingBar.setTag(R.id.tag_timestamp, Long.valueOf(System.currentTimeMillis()));

            RateDispatchActivity.open(this, REQUEST_CODE_RATE_DISPATCH,
                    (Dispatch) ratingBar.getTag(), rating);

            // Resets the bar so the row shows no stars. The listener fires again with fromUser
            // false and returns at the first check.
            ratingBar.setRating(0);
        });

        showProgressBar();

        getPastDispatchesCall = ServiceBuilder.getDispatchWS().getPastDispatches();
        getPastDispatchesCall.enqueue(this);
    }

    @Override public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getPastDispatchesCall);
        super.onDestroy();
    }

    //region Retrofit Callbacks

    @Override
    public void onResponse(Call<DispatchesResponse> call, Response<DispatchesResponse> response) {
        // A handled error or a total of zero shows the empty message instead of the list.
        if (ErrorResponseHelper.handleError(getActivity(), response) || (response.body().getTotal() == 0)) {
            showEmptyMessage();
            return;
        }

        List<Dispatch> dispatches = response.body().getDispatches();
        // Sorts in place with PastDispatchSorter before the list is given to the adapter.
        Collections.sort(dispatches, new PastDispatchSorter());
        adapter.setDispatches(dispatches);
        showRecyclerView();

        fetchAdditionalChargeInformation(dispatches);
    }

    @Override
    public void onFailure(Call<DispatchesResponse> call, Throwable t) {
        showEmptyMessage();
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_RATE_DISPATCH && resultCode == Codes.RESULT_CODE_REFRESH) {
            loadAppointments();
        }
    }
}
