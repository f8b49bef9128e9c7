/*
 * Shows upcoming appointments and lets the subscriber add one to the device calendar, request an
 * out-of-pocket charge or open customer acceptance. loadAppointments attaches these listeners and
 * fetches upcoming dispatches, which are sorted by Dispatch's natural order. A local
 * "subscriptions_loaded" broadcast, received while the fragment is started, rebuilds the
 * suspended-subscription messages. Adding to the calendar needs both calendar permissions; when
 * either is missing, the dispatch is held in a field until the permission result returns. A
 * successful customer acceptance flags the list to reload on the next resume.
 */
package com.lorrenix.subscriber.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.CustomerAcceptanceActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.responses.DispatchesResponse;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpcomingAppointmentsFragment extends AppointmentsFragment implements Callback<DispatchesResponse> {

    /**
     * Kept so onDestroy can cancel a request that is still pending.
     */
    private Call<DispatchesResponse> getUpcomingDispatchesCall;

    //region Dispatches
    private Dispatch dispatchToAddToCalendar;

    /**
     * Each broadcast list replaces the messages built from the previous one.
     */
    private BroadcastReceiver subscriptionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForSuspendedSubscriptions(intent.getParcelableArrayListExtra("subscriptions"));
        }
    };

    @Override
    public void loadAppointments() {
        super.loadAppointments();
        // The progress bar is shown before the listeners are attached and the request is made; the
        // response replaces it with either the list or the empty message.
        showProgressBar();

        adapter.setAddToCalendarListener(v -> {
            Dispatch dispatch = (Dispatch) v.getTag();
            addToCalendar(dispatch);
        });

        adapter.setOpenOopChargeListener(v -> {
            Dispatch dispatch = (Dispatch) v.getTag();
            OopChargeRequestActivity.open(this, REQUEST_CODE_OOP_CHARGE_REQUEST, dispatch);
        });

        adapter.setOpenCustomerAcceptanceListener(v -> {
            Dispatch dispatch = (Dispatch) v.getTag();
            CustomerAcceptanceActivity.open(this, REQUEST_CODE_CUSTOMER_ACCEPTANCE, dispatch);
        });

        // Each call replaces the stored call, so only the latest request is cancelled in
        // onDestroy.
        getUpcomingDispatchesCall = ServiceBuilder.getDispatchWS().getUpcomingDispatches();
        getUpcomingDispatchesCall.enqueue(this);
    }

    @Override public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a broadcast sent while the fragment is
        // stopped doesn't update the messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriptionsReceiver, new IntentFilter("subscriptions_loaded"));
    }

    @Override public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriptionsReceiver);
        super.onStop();
    }

    //endregion

    private void addToCalendar(Dispatch dispatch) {
        // Both permissions must be granted; if either is missing, both are requested together.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            // Keep the dispatch so it can be added once the permissions are granted
            dispatchToAddToCalendar = dispatch;

            String permissionsNeeded [] = new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };

            // The answer comes back in onRequestPermissionsResult under this request code.
            requestPermissions(permissionsNeeded, REQUEST_CODE_ADD_TO_CALENDAR);
        } else {
            addDispatchToCalendar(dispatch);
        }
    }

    private void addDispatchToCalendar(Dispatch dispatch) {
        // Builds the event from the dispatch's start and end, the app name, the dispatch title and
        // the property address as text.
        AndroidActions.addEventToCalendar(
                getActivity(),
                dispatch.getStarting(),
                dispatch.getEnding(),
                getString(R.string.app_name),
                dispatch.getTitle(),
                dispatch.getProperty().getAddress().toString());
    }

    @Override public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getUpcomingDispatchesCall);
        super.onDestroy();
    }

    //region Callbacks

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On this request code, the dispatch saved in addToCalendar is passed to
        // addDispatchToCalendar.
        if (requestCode == REQUEST_CODE_ADD_TO_CALENDAR) {
            addDispatchToCalendar(dispatchToAddToCalendar);
        }
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from customer acceptance sets the reload flag.
        if (requestCode == REQUEST_CODE_CUSTOMER_ACCEPTANCE && resultCode == Activity.RESULT_OK) {
            reloadOnResume();
        }
    }

    private void checkForSuspendedSubscriptions(ArrayList<Subscription> subscriptions) {
        // Existing messages are removed first so repeated broadcasts don't stack duplicates; a
        // null or empty list leaves the container empty.
        vgSuspendedMessagesContainer.removeAllViews();

        if (Util.isListEmpty(subscriptions)) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            if (subscription.isSuspended()) {
                addSuspendedSubscriptionMessage(subscription);
            }
        }

    }

    @Override
    public void onResponse(Call<DispatchesResponse> call, Response<DispatchesResponse> response) {
        // A handled error or a total of zero shows the empty message.
        if (ErrorResponseHelper.handleError(getActivity(), response) || (response.body().getTotal() == 0)) {
            showEmptyMessage();
            return;
        }

        List<Dispatch> dispatches = response.body().getDispatches();
        // Uses Dispatch's own ordering, unlike the past list, which uses PastDispatchSorter.
        Collections.sort(dispatches);
        adapter.setDispatches(dispatches);
        showRecyclerView();

        fetchAdditionalChargeInformation(dispatches);
    }

    @Override
    public void onFailure(Call<DispatchesResponse> call, Throwable t) {
        showEmptyMessage();
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

    /**
     * Sets the base class's reload flag instead of reloading now.
     */
    public void reloadOnResume() {
        setReloadOnResume(true);
    }
}
