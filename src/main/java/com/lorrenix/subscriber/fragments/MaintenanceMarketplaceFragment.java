/*
 * Shows the marketplace items offered for one of the user's subscriptions (properties) and lets
 * the user start a dispatch from an item. The subscription list comes from the hosting
 * HomeActivity when it already holds one, otherwise from a network request. One subscription loads
 * its items at once, while several fill a spinner whose placeholder entry must be replaced by a
 * real pick first. Item loads, spinner picks and item clicks all share selectedSubscription, and a
 * newer spinner pick cancels the pending item request. A local "credit_card_issue" broadcast makes
 * the notification dot beside the drawer button blink.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.CreateDispatchFromMarketplaceActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.adapters.MarketplaceItemsAdapter;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.animations.FadeInAnimation;
import com.lorrenix.subscriber.animations.FadeOutAnimation;
import com.lorrenix.subscriber.entities.MarketplaceItem;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.helpers.SimpleAnimationListener;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaintenanceMarketplaceFragment extends Fragment {
    /**
     * Used both as the request code and as the result code that onActivityResult waits for, so the
     * created activity must finish with 100 for the screen switch to happen.
     */
    private static final int RC_CREATE_ACTIVITY = 100;
    /**
     * Id of the placeholder entry; onPropertySelected ignores any subscription with this id, so no
     * real subscription may use it.
     */
    private static final int SELECT_SUBSCRIPTION_ID = -1;
    private ImageView ivDrawerNotification;
    private Spinner spinnerProperty;
    private RecyclerView recyclerView;
    private MarketplaceItemsAdapter marketplaceItemsAdapter;
    private ArrayAdapter<Subscription> subscriptionsAdapter;
    /**
     * Counts how many fade-ins have ended in one blink run; showNotification sets it back to 0.
     */
    private int animationCounter;
    private View vPropertyCard;
    /**
     * The placeholder entry at spinner position 0, not a user pick.
     */
    private Subscription selectSubscription;
    private View vProgress;
    private TextView tvMessage;
    /**
     * The property used for item loads and handed on with item clicks.
     */
    private Subscription selectedSubscription;
    /**
     * Only the request started from the spinner is kept here, so only that one can be cancelled by
     * a later pick.
     */
    private Call<List<MarketplaceItem>> getMarketplaceItemsCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_maintenance_marketplace, container, false);

        initViews(v);

        // A non-empty list already held by HomeActivity is reused; an empty or null list, or a
        // different host, triggers a fresh request.
        if (getActivity() instanceof HomeActivity && !Util.isListEmpty(((HomeActivity) getActivity()).getSubscriptions())) {
            onSubscriptionsLoaded(((HomeActivity) getActivity()).getSubscriptions());
        } else {
            ServiceBuilder.getSubscriptionWS()
                    .getSubscriptions()
                    .enqueue(new GetSubscriptionsCallback());
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(inflater.getContext());
        // Paired with unregisterReceiver in onDestroy; a view created again does not add it twice.
        localBroadcastManager.unregisterReceiver(creditCardIssueReceiver);
        localBroadcastManager.registerReceiver(creditCardIssueReceiver, new IntentFilter("credit_card_issue"));

        SubscriberPrefs.putMaintenanceMarketplaceOpened(true);

        return v;
    }

    private void initViews(View view) {
        view.findViewById(R.id.fmm_drawer).setOnClickListener(v -> openNavigationDrawer());
        ivDrawerNotification = view.findViewById(R.id.fmm_drawer_notification);

        setupPropertySpinner(view);
        setupRecyclerView(view);

        vProgress = view.findViewById(R.id.fmm_progress_bar);
        tvMessage = view.findViewById(R.id.fmm_message);

    }

    private void setupPropertySpinner(View v) {
        vPropertyCard = v.findViewById(R.id.fmm_property_spinner_card);
        spinnerProperty = v.findViewById(R.id.fmm_property_spinner);
        // The placeholder goes in first so it sits at position 0 and is the initial selection;
        // real subscriptions are appended after it in onSubscriptionsLoaded.
        subscriptionsAdapter = new SpinnerAdapter<>(getContext());
        selectSubscription = new Subscription(SELECT_SUBSCRIPTION_ID, getString(R.string.select_property));
        subscriptionsAdapter.add(selectSubscription);
        spinnerProperty.setAdapter(subscriptionsAdapter);
        // The spinner also reports its initial selection; with the placeholder selected,
        // onPropertySelected returns without a request.
        spinnerProperty.setOnItemSelectedListener(((SimpleOnItemSelectedListener) (adapterView, view, i, l) -> onPropertySelected((Subscription) adapterView.getAdapter().getItem(i))));
    }

    private void setupRecyclerView(View v) {
        recyclerView = v.findViewById(R.id.fmm_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The clicked view's tag is cast to MarketplaceItem, so each item view must carry its item
        // as tag.
        marketplaceItemsAdapter = new MarketplaceItemsAdapter(v1 -> onMarketPlaceClicked((MarketplaceItem) v1.getTag()));
        recyclerView.setAdapter(marketplaceItemsAdapter);
    }

    @Override
    public void onDestroy() {
        // getInstance hands back the one app-wide manager, so this removes the same receiver
        // registered with the inflater's context.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(creditCardIssueReceiver);

        super.onDestroy();
    }

    private void openNavigationDrawer() {
        // Outside HomeActivity the drawer button does nothing.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).openNavigationDrawer();
        }
    }

    private BroadcastReceiver creditCardIssueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 1, which, like any code other than 2 or 3, leaves drawable
            // at 0, a value that names no image.
            int code = intent.getIntExtra("credit_card_code", 1);
            int drawable = 0;

            if (code == 2) {
                drawable = R.drawable.ic_red_dot;
            } else if (code == 3) {
                drawable = R.drawable.ic_yellow_dot;
            }

            // The dot blinks for every code, including when drawable is 0.
            showNotification(drawable);
        }
    };

    private void showNotification(@DrawableRes int drawable) {
        // Reset so each broadcast gets a full blink, even after an earlier run.
        animationCounter = 0;

        // Starts transparent so the fade-in, delayed by 500 ms, is what reveals the new dot.
        ivDrawerNotification.setAlpha(0f);
        ivDrawerNotification.setImageResource(drawable);

        FadeInAnimation animIn = new FadeInAnimation(ivDrawerNotification);
        FadeOutAnimation animOut = new FadeOutAnimation(ivDrawerNotification);

        // Blink the dot: fade in, fade out, then fade in once more and stay visible
        animIn.setAnimationListener(((SimpleAnimationListener) animation -> {
            // Trace: the first fade-in end makes the counter 1 and starts the fade-out, whose end
            // restarts the fade-in; that end makes it 2 and stops the chain.
            if (++animationCounter > 1) {
                return;
            }

            ivDrawerNotification.startAnimation(animOut);
        }));

        animOut.setAnimationListener(((SimpleAnimationListener) animation -> {
            ivDrawerNotification.startAnimation(animIn);
        }));

        ivDrawerNotification.postDelayed(() -> {
            ivDrawerNotification.startAnimation(animIn);
        }, 500);
    }

    private void onPropertySelected(Subscription selectedItem) {
        // A placeholder pick leaves the current list or message as it is.
        if (selectedItem.getId() == SELECT_SUBSCRIPTION_ID) {
            return;
        }

        showProgress();
        // Set before the request so item clicks use this property. The request for the property
        // picked before is cancelled, so its items can't show instead.
        selectedSubscription = selectedItem;
        RetrofitCallHelper.cancelCalls(getMarketplaceItemsCall);
        getMarketplaceItemsCall = ServiceBuilder.getTaxonomyWS()
                .getMarketplaceItems(selectedItem.getId());
        getMarketplaceItemsCall.enqueue(new GetMarketplaceItems());
    }

    private void onSubscriptionsLoaded(List<Subscription> subscriptions) {
        // Null or empty input shows the empty message.
        if (Util.isListEmpty(subscriptions)) {
            showEmptyMessage();
            return;
        }

        // With one property the spinner is hidden and its items load at once; this request is not
        // stored in getMarketplaceItemsCall.
        if (subscriptions.size() == 1) {
            vPropertyCard.setVisibility(View.GONE);
            selectedSubscription = subscriptions.get(0);
            ServiceBuilder.getTaxonomyWS()
                    .getMarketplaceItems(subscriptions.get(0).getId())
                    .enqueue(new GetMarketplaceItems());
        } else {
            // Appended after the placeholder, which stays selected until the user picks.
            subscriptionsAdapter.addAll(subscriptions);
            showSelectProperty();
        }
    }

    private void showProgress() {
        tvMessage.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
    }

    private void showSelectProperty() {
        // The house icon is drawn in the top slot, above the text.
        tvMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_marketplace_house, 0, 0);
        tvMessage.setText(R.string.fmm_select_message);
        tvMessage.setVisibility(View.VISIBLE);
        vPropertyCard.setVisibility(View.VISIBLE);
        vProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showEmptyMessage() {
        tvMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_dialog_no_active_property, 0, 0);
        tvMessage.setText(R.string.fmm_empty_message);
        tvMessage.setVisibility(View.VISIBLE);
        vProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showRecyclerView() {
        tvMessage.setVisibility(View.GONE);
        vProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void onMarketPlaceClicked(MarketplaceItem item) {
        // Passes the property chosen at click time together with the item; RC_CREATE_ACTIVITY
        // comes back in onActivityResult.
        CreateDispatchFromMarketplaceActivity.open(this, selectedSubscription, item, RC_CREATE_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes must be 100; any other result, such as a cancel, leaves this screen as it is.
        if (requestCode == RC_CREATE_ACTIVITY && resultCode == RC_CREATE_ACTIVITY) {
            ((HomeActivity) getActivity()).openFragment(UpcomingAppointmentsFragment.class);
        }
    }

    private class GetMarketplaceItems implements Callback<List<MarketplaceItem>> {

        @Override
        public void onResponse(@NonNull Call<List<MarketplaceItem>> call,
                               @NonNull Response<List<MarketplaceItem>> response) {
            // When handleError returns true, the empty message is shown instead of the list.
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                showEmptyMessage();
                return;
            }

            // A null or empty body also ends on the empty message.
            if (!Util.isListEmpty(response.body())) {
                marketplaceItemsAdapter.setItems(response.body());
                showRecyclerView();
            } else {
                showEmptyMessage();
            }
        }

        @Override
        public void onFailure(@NonNull Call<List<MarketplaceItem>> call,
                              @NonNull Throwable t) {
            // Cancelled for a newer pick, whose request is still running.
            if (call.isCanceled()) {
                return;
            }
            ErrorResponseHelper.handleFailure(getContext(), t);
            showEmptyMessage();
        }
    }

    private class GetSubscriptionsCallback implements Callback<List<Subscription>> {

        @Override
        public void onResponse(@NonNull Call<List<Subscription>> call,
                               @NonNull Response<List<Subscription>> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                showEmptyMessage();
                return;
            }

            // Progress stays until onSubscriptionsLoaded picks the next state; with one property
            // it lasts until the items arrive.
            showProgress();
            onSubscriptionsLoaded(response.body());
        }

        @Override
        public void onFailure(@NonNull Call<List<Subscription>> call,
                              @NonNull Throwable t) {
            // A failed request ends on the empty message as well.
            ErrorResponseHelper.handleFailure(getContext(), t);
            showEmptyMessage();
        }
    }
}
