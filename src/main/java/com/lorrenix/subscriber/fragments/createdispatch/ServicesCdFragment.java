/*
 * Lets the user pick one of four report types to start a dispatch request. Each button records its
 * type on the shared wrapper, clears the taxonomy levels and problem fields, and opens
 * TaxonomyCdFragment.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.view.View;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.ReportType;

public class ServicesCdFragment extends CreateDispatchFragment {
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_services_cd;
    }

    @Override
    protected void initViews(View rootView) {
        rootView.findViewById(R.id.fser_cd_appliance).setOnClickListener(v -> onServiceSelected(ReportType.APPLIANCE));
        rootView.findViewById(R.id.fser_cd_system).setOnClickListener(v -> onServiceSelected(ReportType.SYSTEM));
        rootView.findViewById(R.id.fser_cd_concierge).setOnClickListener(v -> onServiceSelected(ReportType.CONCIERGE));
        rootView.findViewById(R.id.fser_cd_maintenance).setOnClickListener(v -> onServiceSelected(ReportType.MAINTENANCE));
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View Appointment Type Select");
    }

    /**
     * Resetting all four taxonomy levels, the problem and the description keeps choices made under
     * a previously picked type from reaching the taxonomy screen after the user returns and picks
     * a different type.
     */
    private void onServiceSelected(ReportType type) {
        CreateDispatchWrapper dispatchWrapper = getDispatch();
        dispatchWrapper.setReportType(type);
        dispatchWrapper.setLevel1Taxonomy(null);
        dispatchWrapper.setLevel2Taxonomy(null);
        dispatchWrapper.setLevel3Taxonomy(null);
        dispatchWrapper.setLevel4Taxonomy(null);
        dispatchWrapper.setTaxonomyProblem(null);
        dispatchWrapper.setProblemDescription(null);

        openNextScreen(TaxonomyCdFragment.class, null);
    }
}
