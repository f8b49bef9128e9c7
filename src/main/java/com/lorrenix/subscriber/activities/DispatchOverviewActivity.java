/*
 * Shows a single dispatch in two tabs, appointment activity and details, and loads its estimate.
 * Callers pass the dispatch as an extra. The fragment variant of `open` adds a track-pro action
 * when the servicer is on the way. `onCreate` builds the pager, requests the estimate with this
 * activity as the callback and applies any action. Every action switches to the details tab, and
 * the out-of-pocket charge action also launches the charge request screen. A refresh result from
 * that screen, or a new intent, marks the caller for refresh. The loaded estimate is stored on the
 * dispatch and broadcast as "estimate_loaded" for the tab fragments.
 */
package com.lorrenix.subscriber.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.DispatchOverviewPagerAdapter;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.Estimate;
import com.lorrenix.subscriber.helpers.NotificationHelper;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DispatchOverviewActivity extends CollapsingToolbarActivity implements Callback<Estimate> {
    /**
     * Identifies the return from `OopChargeRequestActivity`.
     */
    public static final int REQUEST_CODE_OOP_CHARGE_REQUEST = 100;

    // views
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private DispatchOverviewPagerAdapter pagerAdapter;

    // data
    private Dispatch dispatch;


    /**
     * This variant never adds a "dispatch_action" extra.
     */
    public static final void open(Activity activity, int requestCode, Dispatch dispatch) {
        Intent intent = new Intent(activity, DispatchOverviewActivity.class);
        intent.putExtra("dispatch", dispatch);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void open(Fragment fragment, int requestCode, Dispatch dispatch) {
        Intent intent = new Intent(fragment.getActivity(), DispatchOverviewActivity.class);
        intent.putExtra("dispatch", dispatch);

        // Determine if there is an action to take
        if (dispatch.getStatus() == DispatchStatus.SERVICER_ON_THE_WAY) {
            // The track-pro action only switches to the details tab; `handleDispatchAction`
            // launches nothing for it.
            intent.putExtra("dispatch_action", Codes.DISPATCH_ACTION_TRACK_PRO);
        }

        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch_overview);
        setupToolbar(R.string.appointment_title);

        tabLayout = findViewById(R.id.ado_tab_layout);
        viewPager = findViewById(R.id.ado_view_pager);

        findViewById(R.id.ct_call_super).setOnClickListener(view -> callSuper());

        dispatch = getIntent().getParcelableExtra("dispatch");
        // The dispatch must be read first, because `populateAdapters` builds the pager and clears
        // notifications from it.
        populateAdapters();

        // load the estimate data
        ServiceBuilder.getDispatchWS().getEstimate(dispatch.getConfirmationNumber()).enqueue(this);

        if (getIntent().hasExtra("dispatch_action")) {
            // The -1 default is never used here, because `hasExtra` has already confirmed the
            // extra is present.
            handleDispatchAction(getIntent().getIntExtra("dispatch_action", -1));
        }
    }

    private void handleDispatchAction(int action) {
        // Every action, including an unknown one such as -1, first switches to the details tab.
        moveToDetails();

        // Handle a charge request action
        if (action == Codes.DISPATCH_ACTION_OOP_CHARGE_REQUEST) {
            OopChargeRequestActivity.open(this, REQUEST_CODE_OOP_CHARGE_REQUEST, dispatch);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A refresh from the charge screen is passed on to this screen's caller, and this screen
        // closes.
        if (requestCode == REQUEST_CODE_OOP_CHARGE_REQUEST && resultCode == Codes.RESULT_CODE_REFRESH) {
            setResult(Codes.RESULT_CODE_REFRESH);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later `getIntent()` calls see the new extras.
        setIntent(intent);
        dispatch = intent.getParcelableExtra("dispatch");

        // The caller receives this refresh code whenever this screen eventually finishes.
        setResult(Codes.RESULT_CODE_REFRESH);  // notify any callers that something has changed

        // update dispatches displayed and switch to the details screen (and take the new action)
        populateAdapters();
        // A missing action gives -1, which only switches to the details tab.
        handleDispatchAction(intent.getIntExtra("dispatch_action", -1));
    }

    public void refreshData(Dispatch dispatch) {
        this.dispatch = dispatch;
        // Rebuilds both tabs from the given dispatch and then shows the details tab.
        populateAdapters();
        moveToDetails();
    }

    private void populateAdapters() {
        // remove notifications if exist
        NotificationHelper.removeDispatchNotification(this, dispatch);

        // A new adapter is built from the current dispatch on each call, so the tabs show that
        // dispatch.
        pagerAdapter = new DispatchOverviewPagerAdapter(this, dispatch);
        viewPager.setAdapter(pagerAdapter);
        // Tab 0 is labelled as activity and tab 1 as details, which is the index `moveToDetails`
        // selects.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(position == 0 ? R.string.appointment_activity : R.string.appointment_details)
        ).attach();
    }

    public void moveToDetails() {
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onResponse(Call<Estimate> call, Response<Estimate> response) {
        // When the helper handles an error, the dispatch gets no estimate and nothing is
        // broadcast.
        if (ErrorResponseHelper.handleError(this, response, false)) return;

        // The estimate is stored on this activity's dispatch object before listeners are notified.
        dispatch.setEstimate(response.body());

        // broadcast the loaded estimate so other fragments can update
        Intent intent = new Intent("estimate_loaded");
        intent.putExtra("estimate", response.body());
        LocalBroadcastManager.getInstance(DispatchOverviewActivity.this).sendBroadcast(intent);
    }

    @Override
    public void onFailure(Call<Estimate> call, Throwable t) {
        ErrorResponseHelper.handleFailure(DispatchOverviewActivity.this, t, false);
    }
}
