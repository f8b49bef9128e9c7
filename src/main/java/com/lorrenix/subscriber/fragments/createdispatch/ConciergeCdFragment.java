package com.lorrenix.subscriber.fragments.createdispatch;

import android.view.View;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

/**
 * A step for the Create Dispatch Activity that asks for user system.
 * In this case it has the list of Concierge Dispatch systems.
 */
public class ConciergeCdFragment extends SystemCdFragment {

    @Override
    protected void initViews(View view) {
        // Views are bound by super first, so the shared system labels can be relabeled for
        // concierge.
        super.initViews(view);
        ((TextView)view.findViewById(R.id.fsys_cd_systems_label))
                .setText(R.string.fcon_cd_system);
        ((TextView)view.findViewById(R.id.fsys_cd_problem_label))
                .setText(R.string.fcon_cd_problem);
    }

    @Override
    protected void onCreateViewFinished() {
        // Replaces the parent hook without calling super, so this only tracks the view event.
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View Concierge Appointment Detail Select");
    }

    @Override
    protected String getSelectSystemLabel() {
        return getString(R.string.choose_a_type_of_system);
    }

    @Override
    protected void loadSystems() {
        // This fragment receives the Retrofit response as the callback.
        ServiceBuilder.getSubscriberWS().getConciergeSystems().enqueue(this);
    }
}
