/*
 * Shows what is and is not covered for the dispatch being created, and lets the user accept and
 * continue. Coverage entries come from the fragment arguments and are rendered as inflated rows. A
 * copay line, a recall warning when the dispatch has a related dispatch, a plan start-date warning
 * and an optional HVAC warning are shown alongside them. Two requests start in initViews: the
 * copay request writes its value into the dispatch and re-renders the copay, and the optional
 * coverage request toggles the HVAC container. Both calls are held in fields so onDestroy can
 * cancel them. Accept goes to the questions step when taxonomy questions exist, and to the
 * appointment step otherwise.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.content.Intent;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.PropertiesTocActivity;
import com.lorrenix.subscriber.activities.RepairCoverageActivity;
import com.lorrenix.subscriber.entities.CoveredItemTOC;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.OptionalCoverageItem;
import com.lorrenix.subscriber.entities.responses.CopayResponse;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WhatIsCoveredFragment extends CreateDispatchFragment {

    private TextView tvCopay;
    private TextView tvRecallWarning;
    private TextView btnWarning;
    private TextView btnAccept;
    private TextView btnTerms;
    private TextView btnCoveredLink;

    private List<CoveredItemTOC> coveredItemTOCList;
    private ViewGroup vgContainer;
    private ViewGroup vgHvacContainer;
    private ViewGroup vgRecallContainer;
    private ViewGroup vgItsCoveredUpgradeContainer;
    /**
     * Either call field stays null when its fetch method returns early without sending a request.
     */
    private Call<CopayResponse> copayCall;
    private Call<List<OptionalCoverageItem>> optionalCoverageCall;

    @Override
    protected void initViews(View v) {
        tvCopay = (TextView) v.findViewById(R.id.fwic_co_pay);
        tvRecallWarning = (TextView) v.findViewById(R.id.fwic_copay__warning);
        btnAccept = (TextView) v.findViewById(R.id.fwic_accept);
        btnWarning = (TextView) v.findViewById(R.id.fwic_warning);
        btnTerms = (TextView) v.findViewById(R.id.fwic_coverage_terms);
        btnCoveredLink = (TextView) v.findViewById(R.id.fwic_its_covered_link);
        vgContainer = (ViewGroup) v.findViewById(R.id.fwic_container);
        vgHvacContainer = (ViewGroup) v.findViewById(R.id.fwic_hvac_container);
        vgRecallContainer = (ViewGroup) v.findViewById(R.id.fwic_copay_warning_container);
        vgItsCoveredUpgradeContainer = (ViewGroup) v.findViewById(R.id.fwic_its_covered_container);

        // Both requests are sent only after every view field is bound, since their callbacks write
        // to those views.
        fetchCopayValue();
        fetchOptionalCoverage();
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();
        if (getArguments() != null) {
            coveredItemTOCList = getArguments().getParcelableArrayList("covered_items_toc_list");
        }

        populate();
        setClickListeners();
        checkPlanStartDate();
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops callbacks from either request after the fragment is destroyed.
        RetrofitCallHelper.cancelCalls(copayCall, optionalCoverageCall);
        super.onDestroy();
    }

    private void goToNextScreen() {
        // With no taxonomy questions the questions step is skipped, and the flow goes straight to
        // the appointment step.
        if (Util.isListEmpty(getDispatch().getTaxonomyQuestions())) {
            openNextScreen(AppointmentCdFragment.class, null);
        } else {
            openNextScreen(QuestionsCdFragment.class, null);
        }
    }

    private void populate() {
        // A null or empty list returns before populateCoPay, so the copay text is then set only by
        // the copay request's callbacks.
        if (Util.isListEmpty(coveredItemTOCList)) return;

        for (CoveredItemTOC item : coveredItemTOCList) {
            // An entry with exactly this name is not drawn as a row; it only reveals the upgrade
            // container.
            if ("It's Covered upgrade".equals(item.getName())) {
                vgItsCoveredUpgradeContainer.setVisibility(View.VISIBLE);
                continue;
            }
            addItemView(item);
        }

        populateCoPay();
    }

    private void populateCoPay() {
        // populateCoPay is also called from the async copay callbacks, so it guards against a null
        // dispatch.
        if (getDispatch() == null) return;

        String cp = StringUtil.formatDollarValue(getDispatch().getCopayValue());
        String potentialCopay = StringUtil.formatDollarValue(getDispatch().getPotentialCopayValue());
        Dispatch relatedDispatch = getDispatch().getRelatedDispatch();
        if (relatedDispatch != null) {
            // Without a card on the dispatch, the card type and last four digits are filled in as
            // empty strings.
            String fourDigitNumber = "";
            String cardCompany = "";

            CreditCard creditCard = getDispatch().getCreditCard();
            if (creditCard != null) {
                cardCompany = creditCard.getCreditCardType().rawValue;
                fourDigitNumber = creditCard.getLastFour();
            }

            // potentialCopay fills two of the five format arguments.
            String text = getString(R.string.fwic_recall_coverage_warning_placeholder, relatedDispatch.getConfirmationNumber(), potentialCopay, potentialCopay, cardCompany, fourDigitNumber);
            tvRecallWarning.setText(text);
            vgRecallContainer.setVisibility(View.VISIBLE);
        } else {
            vgRecallContainer.setVisibility(View.GONE);
        }

        String cpDollarValue = getString(R.string.fr_cd_co_pay, cp);
        tvCopay.setText(cpDollarValue);
    }

    private void setClickListeners() {
        btnCoveredLink.setOnClickListener(v -> AndroidActions.openUrl(getContext(), "https://www.provider.example/terms-of-coverage#covered"));
        btnWarning.setOnClickListener(v -> RepairCoverageActivity.open(getContext(), getDispatch().getSubscription()));
        btnTerms.setOnClickListener(v -> startActivity(new Intent(getActivity(), PropertiesTocActivity.class)));
        btnAccept.setOnClickListener(v -> goToNextScreen());
    }

    private void checkPlanStartDate() {
        // A null result means there is no warning to show. Otherwise the returned date goes into
        // the warning button text, and the button is made visible.
        String date = DispatchUtils.getCoverageWarning(getDispatch().getReportType(), getDispatch().getSubscription());
        if (date == null) return;

        String text = getString(R.string.fr_cd_warning_button, date);
        btnWarning.setText(text);
        btnWarning.setVisibility(View.VISIBLE);
    }

    private void addItemView(CoveredItemTOC item) {
        // The row takes its layout params from the container but is attached only by the addView
        // call at the end of this method.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_covered_item_description, vgContainer, false);
        ((TextView) view.findViewById(R.id.icid_name)).setText(item.getName());

        // Each value view and its label are shown or hidden together, depending on whether the
        // text is empty.
        view.findViewById(R.id.icid_covered).setVisibility(TextUtils.isEmpty(item.getCovered()) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.icid_covered_label).setVisibility(TextUtils.isEmpty(item.getCovered()) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.icid_not_covered).setVisibility(TextUtils.isEmpty(item.getNotCovered()) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.icid_not_covered_label).setVisibility(TextUtils.isEmpty(item.getNotCovered()) ? View.GONE : View.VISIBLE);

        addText((TextView) view.findViewById(R.id.icid_covered), item.getCovered());
        addText((TextView) view.findViewById(R.id.icid_not_covered), item.getNotCovered());

        vgContainer.addView(view);
    }

    private void addText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) return;

        // Newlines become <br/> because HTML parsing otherwise collapses them into spaces.
        text = text.replace("\n", "<br/>");
        Spanned html = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
        textView.setText(html);
    }

    private void fetchCopayValue() {
        final CreateDispatchWrapper dispatch = getDispatch();
        // Without a top taxonomy no request is sent, and copayCall stays null.
        if (dispatch.getTopTaxonomy() == null) return;

        copayCall = ServiceBuilder.getCopayWS().fetchCopayValue(dispatch.getTopTaxonomyId(), dispatch.getSubscription().getId());
        copayCall.enqueue(new Callback<CopayResponse>() {
            @Override
            public void onResponse(Call<CopayResponse> call, Response<CopayResponse> response) {
                // An error response falls back to the subscription's own copay, and both branches
                // then re-render the copay line.
                if (ErrorResponseHelper.handleError(getActivity(), response)) {
                    dispatch.setCopayValue(dispatch.getSubscription().getCopay());
                } else {
                    dispatch.setCopayValue(response.body().getCopay());
                }
                populateCoPay();
            }

            @Override
            public void onFailure(Call<CopayResponse> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getActivity(), t);
                // A network failure uses the same fallback to the subscription copay, so the copay
                // line is still filled in.
                dispatch.setCopayValue(dispatch.getSubscription().getCopay());
                populateCoPay();
            }
        });
    }

    private void fetchOptionalCoverage() {
        // The request is sent only when shouldMakeAdditionalCallsForR22 allows it; otherwise the
        // HVAC container keeps its layout visibility.
        if (!DispatchUtils.shouldMakeAdditionalCallsForR22(getDispatch())) return;

        optionalCoverageCall = ServiceBuilder.getSubscriptionWS().getOptionalCoverageItems(getDispatch().getSubscription().getId());
        optionalCoverageCall.enqueue(new Callback<List<OptionalCoverageItem>>() {
            @Override
            public void onResponse(Call<List<OptionalCoverageItem>> call, Response<List<OptionalCoverageItem>> response) {
                // On an error response the HVAC container is left unchanged.
                if (ErrorResponseHelper.handleError(getContext(), response, false)) return;

                List<OptionalCoverageItem> items = response.body();
                boolean shouldShowWarning = DispatchUtils.shouldShowHvacCoolingWarning(getDispatch().getSubscription(), items);
                vgHvacContainer.setVisibility(shouldShowWarning ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<List<OptionalCoverageItem>> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getActivity(), t);
            }
        });
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_what_is_covered;
    }

}
