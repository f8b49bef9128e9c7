/*
 * Shows a dispatch's activity log as a list of status groups. On each resume it fetches the log
 * entries for the dispatch passed in the "dispatch" argument, groups them by status in
 * prepareData, and hands the groups to DispatchStatusAdapter. The adapter's row listeners open the
 * details page, add the dispatch to a calendar or open OopChargeRequestActivity. While the
 * fragment is started, a local "estimate_loaded" broadcast replaces the dispatch's estimate and
 * redraws the list. The pending request is canceled in onDestroy, and a delayed feedback dialog is
 * dropped in onPause.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.adapters.DispatchStatusAdapter;
import com.lorrenix.subscriber.dialogs.FeatureFeedbackDialog;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchLogItem;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.DispatchStatusWrapper;
import com.lorrenix.subscriber.entities.Estimate;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDoFragment extends DispatchOverviewFragment {

    /**
     * Tag under which FeatureFeedbackDialog is shown in the child fragment manager.
     */
    private final String FEATURE_FEEDBACK_TAG = "feature_feedback_tag";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private DispatchStatusAdapter adapter;
    private Dispatch dispatch;
    /**
     * Holds the most recently enqueued log request; each resume overwrites it, so onDestroy
     * cancels only the latest one.
     */
    private Call<List<DispatchLogItem>> dispatchLogCall;
    private final Handler handler = new Handler();
    /**
     * Registered only between onStart and onStop. It changes the Dispatch instance that was handed
     * to the adapter's constructor, then asks the adapter to redraw.
     */
    private BroadcastReceiver estimateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Estimate estimate = intent.getParcelableExtra("estimate");
            // A missing extra makes getParcelableExtra return null, and that null is stored as the
            // estimate.
            dispatch.setEstimate(estimate);
            adapter.notifyDataSetChanged();
        }
    };

    public ActivityDoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_do_activity, container, false);
        // The arguments must hold a "dispatch" parcelable. It has to be read before initViews,
        // because the adapter is built from it there.
        this.dispatch = getArguments().getParcelable("dispatch");

        initViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first one.
        SubscriberPrefs.putDispatchLogActivityOpened();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(estimateReceiver,
                new IntentFilter("estimate_loaded"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(estimateReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another screen refreshes the log. The
        // progress bar stays visible until one of the callback paths hides it.
        loadDispatchActivity();
        if (SubscriberPrefs.shouldShowActivitySurvey()) {
            // The dialog is shown 500 ms after resume through a Handler on the current thread's
            // looper, unless the fragment pauses first (onPause); the next resume posts it again.
            handler.postDelayed(() -> FeatureFeedbackDialog.newInstance()
                    .show(ActivityDoFragment.this.getChildFragmentManager(), FEATURE_FEEDBACK_TAG), 500);
        }
    }

    @Override
    public void onPause() {
        // A null token removes every pending callback and message on this handler, including the
        // delayed dialog post.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Null when the fragment is destroyed before its first resume.
        if (dispatchLogCall != null) {
            dispatchLogCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected int getFragmentLayoutRes() {
        return R.layout.fragment_do_activity;
    }

    @Override
    public void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.fda_rv_statuses);
        progressBar = (ProgressBar) view.findViewById(R.id.fda_progress_bar);
        // Created here but attached to the RecyclerView only after logs arrive.
        adapter = new DispatchStatusAdapter(dispatch);
    }

    /**
     * Left empty because this screen fills its views from network data through
     * populateFields(List).
     */
    @Override
    protected void populateFields() {

    }

    private void loadDispatchActivity() {
        progressBar.setVisibility(View.VISIBLE);
        dispatchLogCall = ServiceBuilder.getDispatchWS().getDispatchLogs(dispatch.getId());
        dispatchLogCall.enqueue(new DispatchLogCallback());
    }

    /**
     * A null body leaves the list unattached. On each non-null load the listeners, layout manager
     * and adapter are set again.
     */
    private void populateFields(List<DispatchLogItem> dispatchLogItems) {
        if (dispatchLogItems != null) {
            adapter.setDispatchLogs(prepareData(dispatchLogItems));
            adapter.setOnTrackProListener(view -> {
                // The track-pro row switches to the details page only when the host is
                // DispatchOverviewActivity; otherwise the tap does nothing.
                if (getActivity() != null && getActivity() instanceof DispatchOverviewActivity) {
                    DispatchOverviewActivity activity = (DispatchOverviewActivity) getActivity();
                    activity.moveToDetails();
                }
            });
            adapter.setOnAddToCalendarListener(view -> {
                addDispatchToCalendar();
            });
            adapter.setOnOopListener(view -> {
                // 202 is the same request code DispatchOverviewFragment checks in
                // onActivityResult.
                OopChargeRequestActivity.open(ActivityDoFragment.this, REQUEST_CODE_OOP_CHARGE_REQUEST, dispatch);
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Reverses the caller's list in place, then builds groups in enum declaration order. Example:
     * received [B (SCHEDULING_IN_PROGRESS), A (CLAIM_REVIEW)] becomes [A, B]. A joins the seeded
     * CLAIM_REVIEW wrapper, and B joins SCHEDULING_IN_PROGRESS, which is marked current. The
     * result is the four seeded wrappers in enum order plus a trailing COMPLETED placeholder.
     */
    private List<DispatchStatusWrapper> prepareData(List<DispatchLogItem> dispatchLogItems) {
        Collections.reverse(dispatchLogItems);
        Map<DispatchStatus, DispatchStatusWrapper> dispatchLogsMap = new EnumMap<>(DispatchStatus.class);
        // These four statuses are seeded so their groups appear even when no log entry has them.
        dispatchLogsMap.put(DispatchStatus.CLAIM_REVIEW, new DispatchStatusWrapper(DispatchStatus.CLAIM_REVIEW));
        dispatchLogsMap.put(DispatchStatus.SCHEDULING_IN_PROGRESS, new DispatchStatusWrapper(DispatchStatus.SCHEDULING_IN_PROGRESS));
        dispatchLogsMap.put(DispatchStatus.UPCOMING_APPOINTMENT, new DispatchStatusWrapper(DispatchStatus.UPCOMING_APPOINTMENT));
        dispatchLogsMap.put(DispatchStatus.APPROVALS_REVIEW, new DispatchStatusWrapper(DispatchStatus.APPROVALS_REVIEW));
        for (int i = 0; i < dispatchLogItems.size(); i++) {
            DispatchLogItem item = dispatchLogItems.get(i);
            DispatchStatusWrapper statusWrapper = dispatchLogsMap.get(item.getStatus());
            if (statusWrapper == null) {
                // A status that was not seeded gets its own wrapper, created from its first item.
                statusWrapper = new DispatchStatusWrapper(item);
            } else {
                statusWrapper.addItem(item);
            }
            // Only the last item after the reversal marks its group current. With an empty list no
            // group is current.
            if (i == dispatchLogItems.size() - 1) {
                statusWrapper.setCurrent(true);
            }
            // Needed for newly created wrappers; for existing ones it stores the same instance
            // again.
            dispatchLogsMap.put(item.getStatus(), statusWrapper);
        }
        List<DispatchStatusWrapper> wrappers = new ArrayList<>();
        // Walking DispatchStatus.values() fixes the output order by enum declaration, not by log
        // order.
        for (DispatchStatus status : DispatchStatus.values()) {
            if (dispatchLogsMap.containsKey(status)) {
                wrappers.add(dispatchLogsMap.get(status));
            }
        }
        // When no terminal status has appeared, a COMPLETED placeholder is added at the end.
        if (!dispatchLogsMap.containsKey(DispatchStatus.COMPLETED)
                && !dispatchLogsMap.containsKey(DispatchStatus.CANCELED)
                && !dispatchLogsMap.containsKey(DispatchStatus.DECLINED)) {
            wrappers.add(new DispatchStatusWrapper(DispatchStatus.COMPLETED));
        }
        return wrappers;
    }

    private class DispatchLogCallback implements Callback<List<DispatchLogItem>> {

        @Override
        public void onResponse(Call<List<DispatchLogItem>> call,
                               Response<List<DispatchLogItem>> response) {
            // When handleError reports the response as handled, the list is left untouched and
            // only the spinner is hidden.
            if (ErrorResponseHelper.handleError(getActivity(), response, true)) {
                progressBar.setVisibility(View.GONE);
                return;
            }

            populateFields(response.body());
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<List<DispatchLogItem>> call, Throwable t) {
            // Every path hides the progress bar that loadDispatchActivity showed.
            ErrorResponseHelper.handleFailure(getActivity(), t);
            progressBar.setVisibility(View.GONE);
        }
    }
}
