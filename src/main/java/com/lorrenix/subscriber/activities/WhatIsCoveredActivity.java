/*
 * Lists coverage terms for a dispatch: each CoveredItemTOC passed in the Intent becomes a row with
 * its covered and not-covered text. The exception is the entry named "It's Covered upgrade", which
 * only reveals a fixed upgrade section. For dispatches that DispatchUtils selects, two network
 * calls run in sequence. First the subscriptions list is fetched and the one matching the
 * dispatch's subscription id is kept in the subscription field. Only then are optional coverage
 * items fetched, and their callback reads that field to decide whether the HVAC cooling warning is
 * shown. Both calls are held in fields so onDestroy can cancel them.
 */
package com.lorrenix.subscriber.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.CoveredItemTOC;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.OptionalCoverageItem;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WhatIsCoveredActivity extends CollapsingToolbarActivity {

    private static final String EXTRA_DISPATCH = "dispatch";
    private static final String EXTRA_COVERED_ITEMS_TOC_LIST = "covered_items_toc_list";
    private ViewGroup vgContainer;
    private ViewGroup vgHvacContainer;
    private ViewGroup vgItsCoveredUpgradeContainer;
    private Dispatch dispatch;
    private List<CoveredItemTOC> coveredItemTOCList;
    /**
     * Stays null until a matching subscription is found, and onDestroy passes it to the cancel
     * helper either way.
     */
    private Call<List<OptionalCoverageItem>> optionalCoverageCall;
    /**
     * Set by GetSubscriptionsCallback before the optional coverage call starts, so it is filled
     * when OptionalCoveredItemsTocCallback reads it.
     */
    private Subscription subscription;
    private Call<List<Subscription>> getSubscriptionsCall;

    public static void open(Context context, Dispatch dispatch, ArrayList<CoveredItemTOC> coveredItemTOC) {
        Intent intent = new Intent(context, WhatIsCoveredActivity.class);
        intent.putExtra(EXTRA_DISPATCH, dispatch);
        intent.putParcelableArrayListExtra(EXTRA_COVERED_ITEMS_TOC_LIST, coveredItemTOC);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_covered);
        setupToolbar(R.string.awic_title);
        vgContainer = findViewById(R.id.awic_container);
        vgHvacContainer = findViewById(R.id.awic_hvac_container);
        vgItsCoveredUpgradeContainer = findViewById(R.id.awic_its_covered_container);
        findViewById(R.id.awic_its_covered_link).setOnClickListener(view ->
                AndroidActions.openUrl(this, "https://www.homeplan.example/terms-of-coverage#covered"));

        dispatch = getIntent().getParcelableExtra(EXTRA_DISPATCH);
        coveredItemTOCList = getIntent().getParcelableArrayListExtra(EXTRA_COVERED_ITEMS_TOC_LIST);

        // Rows come from the Intent alone, so they appear before any network result.
        populate();

        // additional calls are only made for R22 dispatches
        if (DispatchUtils.shouldMakeAdditionalCallsForR22(dispatch)) {
            // first, need to load subscriptions
            getSubscriptionsCall = ServiceBuilder.getSubscriptionWS().getSubscriptions();
            getSubscriptionsCall.enqueue(new GetSubscriptionsCallback());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels whichever requests were started; a call that was never made is still null here.
        RetrofitCallHelper.cancelCalls(optionalCoverageCall, getSubscriptionsCall);
        super.onDestroy();
    }

    private void populate() {
        // When Util.isListEmpty reports the list empty, no rows are added and the upgrade section
        // keeps its layout visibility.
        if (Util.isListEmpty(coveredItemTOCList)) {
            return;
        }
        for (CoveredItemTOC coveredItemTOC : coveredItemTOCList) {
            // This is an exact, case-sensitive match on the name, and the matching entry gets no
            // row of its own.
            if ("It's Covered upgrade".equals(coveredItemTOC.getName())) {
                vgItsCoveredUpgradeContainer.setVisibility(View.VISIBLE);
            } else {
                addItemView(coveredItemTOC);
            }
        }
    }

    private void addItemView(CoveredItemTOC coveredItemTOC) {
        // Inflated with the container as parent for layout params but not attached, then added
        // once filled at the end of the method.
        ViewGroup vgItem = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_covered_item_description, vgContainer, false);
        ((TextView) vgItem.findViewById(R.id.icid_name)).setText(coveredItemTOC.getName());
        // Each section and its label are hidden together when the matching text is empty. For
        // example, an item with only covered text shows no not-covered label.
        vgItem.findViewById(R.id.icid_covered).setVisibility(TextUtils.isEmpty(coveredItemTOC.getCovered()) ? View.GONE : View.VISIBLE);
        vgItem.findViewById(R.id.icid_covered_label).setVisibility(TextUtils.isEmpty(coveredItemTOC.getCovered()) ? View.GONE : View.VISIBLE);
        vgItem.findViewById(R.id.icid_not_covered).setVisibility(TextUtils.isEmpty(coveredItemTOC.getNotCovered()) ? View.GONE : View.VISIBLE);
        vgItem.findViewById(R.id.icid_not_covered_label).setVisibility(TextUtils.isEmpty(coveredItemTOC.getNotCovered()) ? View.GONE : View.VISIBLE);
        addText(vgItem.findViewById(R.id.icid_covered), coveredItemTOC.getCovered());
        addText(vgItem.findViewById(R.id.icid_not_covered), coveredItemTOC.getNotCovered());
        vgContainer.addView(vgItem);
    }

    private void addText(TextView tvValue, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Newlines are turned into <br/> because HTML parsing collapses plain newlines, so "A\nB"
        // renders as two lines.
        tvValue.setText(HtmlCompat.fromHtml(value.replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private class OptionalCoveredItemsTocCallback implements Callback<List<OptionalCoverageItem>> {

        @Override
        public void onResponse(Call<List<OptionalCoverageItem>> call, Response<List<OptionalCoverageItem>> response) {
            // When handleError reports true the response has been dealt with, and the warning
            // visibility stays as it was.
            if (ErrorResponseHelper.handleError(WhatIsCoveredActivity.this, response, false)) {
                return;
            }

            vgHvacContainer.setVisibility(DispatchUtils.shouldShowHvacCoolingWarning(subscription, response.body()) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFailure(Call<List<OptionalCoverageItem>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(WhatIsCoveredActivity.this, t);
        }
    }

    private class GetSubscriptionsCallback implements Callback<List<Subscription>> {

        @Override
        public void onResponse(Call<List<Subscription>> call, Response<List<Subscription>> response) {
            if (ErrorResponseHelper.handleError(WhatIsCoveredActivity.this, response, false)) {
                return;
            }

            // Stops at the first subscription whose id matches the dispatch. With no match,
            // neither the field nor the second call is set, and the HVAC section keeps its layout
            // visibility.
            for (Subscription aSubscription : response.body()) {
                if (dispatch.getSubscriptionId() == aSubscription.getId()) {
                    subscription = aSubscription;
                    optionalCoverageCall = ServiceBuilder.getSubscriptionWS().getOptionalCoverageItems(dispatch.getSubscription().getId());
                    optionalCoverageCall.enqueue(new OptionalCoveredItemsTocCallback());
                    break;
                }
            }
        }

        @Override
        public void onFailure(Call<List<Subscription>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(WhatIsCoveredActivity.this, t);
        }
    }

}
