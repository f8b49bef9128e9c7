/*
 * Shows dispatches in a swipe-to-refresh list, together with a drawer button, a call button, a
 * request-service button and banners for suspended subscriptions. onCreateView builds the views,
 * starts a load and registers two local broadcast receivers, which stay registered until
 * onDestroy. A "dispatch_status_updated" broadcast reloads at once if the fragment is resumed;
 * otherwise it sets reloadOnResume so that onResume reloads. A "credit_card_issue" broadcast
 * blinks a coloured dot on the drawer button. Screens started for a result report back through
 * onActivityResult, which reloads, switches fragments or shows a dialog.
 */
package com.lorrenix.subscriber.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.CreateDispatchActivity;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.PropertyDetailsActivity;
import com.lorrenix.subscriber.adapters.DispatchesAdapter;
import com.lorrenix.subscriber.animations.FadeInAnimation;
import com.lorrenix.subscriber.animations.FadeOutAnimation;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.ChargeRequest;
import com.lorrenix.subscriber.entities.ChargeRequestDetails;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.SuspensionType;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.helpers.SimpleAnimationListener;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.StringUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * {@link Fragment} for showing {@link Dispatch}es in a list format.
 */
public abstract class AppointmentsFragment extends Fragment {

    /**
     * Distinct request codes let onActivityResult tell which started activity is reporting back.
     */
    protected static final int REQUEST_CODE_CREATE_DISPATCH = 201;
    protected static final int REQUEST_CODE_OPEN_DISPATCH = 202;
    protected static final int REQUEST_CODE_ADD_TO_CALENDAR = 203;
    protected static final int REQUEST_CODE_CUSTOMER_ACCEPTANCE = 204;
    protected static final int REQUEST_CODE_PROPERTY_DETAILS = 205;
    protected static final int REQUEST_CODE_OOP_CHARGE_REQUEST = 206;

    /**
     * View fields are assigned in initViews during onCreateView, so none of them may be used
     * before that; the protected ones are open to subclasses.
     */
    protected ViewGroup vgSuspendedMessagesContainer;
    private ImageView ivDrawerNotification;
    private View vLogo;
    private TextView tvTitle;
    protected TextView tvEmptyMessage;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected DispatchesAdapter adapter;

    /**
     * Set when a status broadcast arrives while the fragment is not resumed, or by
     * setReloadOnResume; onResume clears it and reloads once.
     */
    private boolean reloadOnResume;
    /**
     * Counts fade-in listener callbacks for the current blink, so the sequence can stop after the
     * second fade-in.
     */
    private int animationCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments, container, false);

        // initViews must run first, because loadAppointments touches swipeRefreshLayout and
        // progressBar, which would otherwise still be null.
        initViews(view);
        loadAppointments();

        // Register to the updated events, once: a view created again does not add them twice
        LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(dispatchStatusUpdatedReceiver);
        LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(creditCardIssueReceiver);
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(dispatchStatusUpdatedReceiver,
                new IntentFilter("dispatch_status_updated"));

        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(creditCardIssueReceiver,
                new IntentFilter("credit_card_issue"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            // The flag is cleared before loading, so a later resume does not reload again unless
            // another broadcast sets it.
            reloadOnResume = false;
            loadAppointments();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dispatchStatusUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(creditCardIssueReceiver);
        super.onDestroy();
    }

    /**
     * Loads the appointments for the user.
     */
    public void loadAppointments() {
        // The base version only stops the swipe spinner and switches to the progress state.
        // onCreateView, onResume, the status receiver, pull-to-refresh and onActivityResult all
        // call this method, and a subclass may override it since it is public.
        swipeRefreshLayout.setRefreshing(false);
        showProgressBar();
    }

    /**
     * Reloads immediately when the fragment is resumed; otherwise the reload waits for onResume
     * through reloadOnResume.
     */
    private BroadcastReceiver dispatchStatusUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                loadAppointments();
            } else {
                // delay the reload until resume
                reloadOnResume = true;
            }
        }
    };

    private BroadcastReceiver creditCardIssueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Code 2 picks the red dot and code 3 the yellow one. Any other code, including the
            // default 1 used when the extra is missing, leaves drawableId at 0, so no dot image is
            // set.
            int type = intent.getIntExtra("credit_card_code", 1);
            int drawableId = 0;
            switch (type) {
                case 2: drawableId = R.drawable.ic_red_dot; break;
                case 3: drawableId = R.drawable.ic_yellow_dot; break;
            }
            showNotification(drawableId);
        }
    };

    private void initViews(View view) {
        ivDrawerNotification = (ImageView) view.findViewById(R.id.fa_drawer_notification);
        vLogo = view.findViewById(R.id.fa_logo);
        tvTitle = (TextView) view.findViewById(R.id.fa_title);
        vgSuspendedMessagesContainer = (ViewGroup) view.findViewById(R.id.fa_suspended_messages_container);
        tvEmptyMessage = (TextView) view.findViewById(R.id.fa_empty_message);
        progressBar = (ProgressBar) view.findViewById(R.id.fa_progress_bar);

        setupRecyclerView(view);

        view.findViewById(R.id.fa_drawer).setOnClickListener(v -> openNavigationDrawer());
        view.findViewById(R.id.fa_call_super).setOnClickListener(v -> callSuper());
        view.findViewById(R.id.fa_btn_request_service).setOnClickListener(v -> openCreateDispatchActivity());
    }

    private void setupRecyclerView(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fa_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> loadAppointments());
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = (RecyclerView) view.findViewById(R.id.fa_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Scrolling performance
        recyclerView.setHasFixedSize(true);
        // The click listener reads the Dispatch from the clicked row's tag, so each adapter row
        // must carry its Dispatch as the view tag.
        adapter = new DispatchesAdapter(v -> openDispatchOverviewActivity((Dispatch) v.getTag()));
        recyclerView.setAdapter(adapter);
    }

    private void showNotification(int iconId) {
        // Trace: the counter starts at 0, and after 500 ms the fade-in runs. Its listener makes
        // the counter 1 and starts the fade-out, whose listener starts the fade-in again. That
        // listener makes the counter 2, which is above 1, so the blink stops.
        animationCounter = 0;
        ivDrawerNotification.setAlpha(0f);
        ivDrawerNotification.setImageResource(iconId);

        FadeInAnimation fadeInAnimation = new FadeInAnimation(ivDrawerNotification);
        FadeOutAnimation fadeOutAnimation = new FadeOutAnimation(ivDrawerNotification);

        // Blink the notification dot: fade in, fade out, fade in again
        fadeInAnimation.setAnimationListener((SimpleAnimationListener) animation -> {
            animationCounter++;
            // Without this cutoff, the fade-in and fade-out listeners would keep restarting each
            // other with no end.
            if (animationCounter > 1) {
                return;
            }
            ivDrawerNotification.startAnimation(fadeOutAnimation);
        });

        fadeOutAnimation.setAnimationListener((SimpleAnimationListener) animation ->
                ivDrawerNotification.startAnimation(fadeInAnimation));

        ivDrawerNotification.postDelayed(() ->
                ivDrawerNotification.startAnimation(fadeInAnimation), 500L);
    }

    /**
     * Dials a fixed number through AndroidActions.dialNumber; the same digits appear, formatted
     * differently, in showNoActivePropertyDialog.
     */
    private void callSuper() {
        AndroidActions.dialNumber(
                getActivity(),
                "(555) 010-0199");
    }

    private void openNavigationDrawer() {
        // Only a HomeActivity host has a drawer to open; under any other host the click does
        // nothing.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).openNavigationDrawer();
        }
    }

    private void openCreateDispatchActivity() {
        Intent intent = new Intent(getActivity(), CreateDispatchActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CREATE_DISPATCH);
    }

    private void openDispatchOverviewActivity(Dispatch dispatch) {
        // Passes this fragment and REQUEST_CODE_OPEN_DISPATCH, so that a RESULT_CODE_REFRESH
        // returned under that code reloads the list in onActivityResult.
        DispatchOverviewActivity.open(this, REQUEST_CODE_OPEN_DISPATCH, dispatch);
    }

    /**
     * Inflates one banner per call and appends it, so calling twice for the same subscription
     * shows two banners; nothing here removes earlier banners.
     */
    protected void addSuspendedSubscriptionMessage(Subscription subscription) {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_suspended_message,
                vgSuspendedMessagesContainer, false);
        textView.setOnClickListener(v -> PropertyDetailsActivity.openProperty(getActivity(),
                REQUEST_CODE_PROPERTY_DETAILS, (Subscription) v.getTag()));
        // An AUTOMATICALLY suspended subscription gets the automatic message and every other
        // suspension type gets the manual one, with the property's address filled in and the HTML
        // rendered by StringUtil.
        textView.setText(StringUtil.getHtmlSpannedText(getString(
                subscription.getSuspensionType() == SuspensionType.AUTOMATICALLY
                        ? R.string.fa_suspended_message_auto
                        : R.string.fa_suspended_message_manual,
                subscription.getProperty()
                        .getAddress()
                        .toString())));
        textView.setTag(subscription);
        textView.setVisibility(View.VISIBLE);
        vgSuspendedMessagesContainer.addView(textView);
    }

    //region Dispatch creation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CREATE_DISPATCH && resultCode == Codes.RESULT_CODE_REFRESH) {
            // Created a dispatch
            onDispatchCreated();
        }
        // A refresh returned under the open-dispatch or OOP charge request code reloads the list
        // in place, without the fragment switch that onDispatchCreated may perform.
        if ((requestCode == REQUEST_CODE_OPEN_DISPATCH || requestCode == REQUEST_CODE_OOP_CHARGE_REQUEST) &&
                resultCode == Codes.RESULT_CODE_REFRESH) {
            // done rating/cancelling a dispatch
            loadAppointments();
        }
        if (requestCode == REQUEST_CODE_CREATE_DISPATCH && resultCode == Codes.RESULT_NO_ACTIVE_SUBSCRIPTION) {
            // Show dialog to call super, no active properties.
            showNoActivePropertyDialog();
        }
        if (requestCode == REQUEST_CODE_CREATE_DISPATCH && resultCode == Codes.RESULT_OPEN_MARKETPLACE &&
                getActivity() instanceof HomeActivity) {
            // Open the maintenance marketplace
            ((HomeActivity) getActivity()).openFragment(MaintenanceMarketplaceFragment.class);
        }
    }

    private void showNoActivePropertyDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
        dialog.setIcon(R.drawable.ic_dialog_no_active_property);
        dialog.setTitle(R.string.fa_no_active_properties_title);
        dialog.setHtmlMessage(getString(R.string.fa_no_active_properties_message));
        dialog.setActionButton(R.string.call_super, v -> {
            AndroidActions.dialNumber(getActivity(), "555-010-0199");
            v.dismiss();
        });
        dialog.show();
    }
    /**
     * When the host is HomeActivity and this fragment is not the upcoming list, switches to
     * UpcomingAppointmentsFragment. It then broadcasts "dispatch_status_updated", which every
     * registered fragment, this one included, turns into a reload now or on resume.
     */
    protected void onDispatchCreated() {
        // Refresh the list
        if (getActivity() instanceof HomeActivity && !(this instanceof UpcomingAppointmentsFragment)) {
            ((HomeActivity) getActivity()).openFragment(UpcomingAppointmentsFragment.class);
        }

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent("dispatch_status_updated"));
    }

    //endregion

    protected void setTitle(int stringResId) {
        tvTitle.setText(stringResId);
        tvTitle.setVisibility(View.VISIBLE);
        vLogo.setVisibility(View.GONE);
    }

    /**
     * The three show methods keep exactly one of the progress bar, the list and the empty message
     * visible, so switch state only through them.
     */
    protected void showEmptyMessage() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        tvEmptyMessage.setVisibility(View.VISIBLE);
    }

    protected void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tvEmptyMessage.setVisibility(View.GONE);
    }

    protected void showRecyclerView() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        tvEmptyMessage.setVisibility(View.GONE);
    }

    public void setReloadOnResume(boolean reloadOnResume) {
        this.reloadOnResume = reloadOnResume;
    }

    /**
     * Statuses for which fetchAdditionalChargeInformation requests charge requests; a dispatch in
     * any other status sends no request.
     */
    private boolean isAdditionalOopInfoCandidate(DispatchStatus status) {
        return (status == DispatchStatus.APPROVALS_REVIEW ||
                status == DispatchStatus.SERVICE_RESOLUTION ||
                status == DispatchStatus.AWAITING_CUSTOMER_CONFIRMATION ||
                status == DispatchStatus.OOP_CHARGE_REQUEST_PENDING);
    }

    /**
     * Sends one asynchronous request per matching dispatch, so n candidates mean n calls whose
     * responses can arrive in any order. An empty list sends nothing.
     */
    protected void fetchAdditionalChargeInformation(List<Dispatch> dispatches) {
        for (Dispatch dispatch : dispatches) {
            if (isAdditionalOopInfoCandidate(dispatch.getStatus())) {
                // Each callback keeps its own confirmation number, because the response is only a
                // list of charge requests; the number is what ties a result back to its row.
                ServiceBuilder.getDispatchWS()
                        .getChargeRequests(dispatch.getConfirmationNumber())
                        .enqueue(new AppointmentsFragment.GetChargeRequestsCallback(dispatch.getConfirmationNumber()));
            }
        }
    }

    private class GetChargeRequestsCallback implements Callback<List<ChargeRequest>> {

        String confirmationNumber;

        public GetChargeRequestsCallback(String confirmationNumber) {
            this.confirmationNumber = confirmationNumber;
        }

        @Override
        public void onResponse(Call<List<ChargeRequest>> call,
                               Response<List<ChargeRequest>> response) {
            // Any response that ErrorResponseHelper.handleError reports as an error stops
            // processing here, and a null body is skipped as well.
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }

            if (response.body() == null) {
                return;
            }

            // Only the first details entry of each charge request is checked, and empty detail
            // lists are skipped. One "cash_out" match is enough to flag the dispatch, and further
            // matches repeat the same update.
            for (ChargeRequest chargeRequest : response.body()) {
                if (chargeRequest.getChargeRequests().size() > 0) {
                    ChargeRequestDetails chargeRequestDetails = chargeRequest.getChargeRequests().get(0);
                    if ("cash_out".equals(chargeRequestDetails.getDeclineReasonAction())) {
                        adapter.updateCashOutForDispatch(this.confirmationNumber);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<List<ChargeRequest>> call, Throwable t) {

        }
    }
}
