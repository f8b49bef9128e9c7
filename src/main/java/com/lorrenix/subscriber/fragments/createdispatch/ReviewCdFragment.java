/*
 * Shows the final review screen of the dispatch request flow and submits the request. It reads the
 * shared CreateDispatchWrapper from getDispatch() and fills in the address, problem, image count,
 * note, preferred time slots, card, co-pay breakdown, recall line, coverage warning and coverage
 * message. Tapping request shows progress, builds a CreateDispatchRequest, and sends it to the
 * recall endpoint or the normal create endpoint, depending on whether a related dispatch exists.
 * CreateDispatchCallback hides progress and then either routes the error (card errors reopen card
 * choice) or shows a success dialog that finishes the activity with a refresh result.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.RepairCoverageActivity;
import com.lorrenix.subscriber.activities.UpdatePaymentActivity;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.SuperFullScreenDialog;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.Address;
import com.lorrenix.subscriber.entities.Coverage;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.SubscriptionStatus;
import com.lorrenix.subscriber.entities.TimeSlot;
import com.lorrenix.subscriber.entities.WarrantyType;
import com.lorrenix.subscriber.entities.requests.CreateDispatchRequest;
import com.lorrenix.subscriber.entities.responses.ResponseError;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ReviewCdFragment extends HandleCardCdFragment {

    /**
     * Combined with the 1-based slot position to form a drawable name, e.g. the first slot (index
     * 0) uses "ic_preferred_date_1" and the second "ic_preferred_date_2".
     */
    public static final String APPOINTMENT_ICON_NAME = "ic_preferred_date_";

    private ScrollView scrollView;
    private TextView tvAddress;
    private TextView tvProblem;
    private TextView tvCoPay;
    private TextView tvCoPayCard;
    private TextView tvCoPayAccountCredits;
    private TextView tvCoPayMaintenanceRewards;
    private TextView tvRecall;
    private TextView tvNoteToServicer;
    private TextView btnWarning;
    private View btnRequest;
    private View btnScrollDown;
    private TextView tvImagesCount;
    private View progressBar;

    private ViewGroup vgPreferredDatesContainer;
    private ViewGroup vgCoPayContainer;
    private ViewGroup vgCoPayDetailsContainer;
    private TextView tvCoverageMessage;

    /**
     * Set by showProgress and cleared by hideProgress, so it is true only while a create call is
     * in flight; outside code reads it through isDispatchCreationInProgress.
     */
    private boolean dispatchCreationInProgress;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_review_cd;
    }

    @Override
    protected void initViews(View rootView) {
        initScroll(rootView);

        tvAddress = (TextView) rootView.findViewById(R.id.fr_cd_address);
        Util.alignDrawable(getActivity(), tvAddress);

        tvProblem = (TextView) rootView.findViewById(R.id.fr_cd_problem);
        Util.alignDrawable(getActivity(), tvProblem);

        tvImagesCount = (TextView) rootView.findViewById(R.id.fr_cd_images);
        Util.alignDrawable(getActivity(), tvImagesCount);

        vgPreferredDatesContainer = (ViewGroup) rootView.findViewById(R.id.fr_cd_preferred_times_container);

        tvCoPay = (TextView) rootView.findViewById(R.id.fr_cd_co_pay);
        // Tag holds whether the co-pay details are expanded
        tvCoPay.setTag(false);
        tvCoPayCard = (TextView) rootView.findViewById(R.id.fr_cd_co_pay_card);
        tvCoPayAccountCredits = (TextView) rootView.findViewById(R.id.fr_cd_co_pay_account_credits);
        tvCoPayMaintenanceRewards = (TextView) rootView.findViewById(R.id.fr_cd_co_pay_maintenance_rewards);

        vgCoPayContainer = (ViewGroup) rootView.findViewById(R.id.fr_co_pay_container);
        vgCoPayDetailsContainer = (ViewGroup) rootView.findViewById(R.id.fr_cd_co_pay_details);

        tvRecall = (TextView) rootView.findViewById(R.id.fr_cd_recall);
        // Aligns the co-pay row's drawable here even though tvCoPay was found earlier;
        // populateCoPay later replaces its compound drawables when deductions exist.
        Util.alignDrawable(getActivity(), tvCoPay);

        // tvCreditCard and btnAddCard are inherited fields; they must be assigned before
        // populateFields, because populateCreditCard updates them.
        tvCreditCard = (TextView) rootView.findViewById(R.id.fr_cd_credit_card);
        btnAddCard = (TextView) rootView.findViewById(R.id.fr_cd_add_card_btn);

        tvNoteToServicer = (TextView) rootView.findViewById(R.id.fr_cd_note_to_servicer);
        Util.alignDrawable(getActivity(), tvNoteToServicer);

        btnWarning = (TextView) rootView.findViewById(R.id.fr_cd_warning);
        // The button stays hidden unless checkPlanStartDate finds a coverage warning, so this
        // listener only fires in that case.
        btnWarning.setOnClickListener(v -> RepairCoverageActivity.open(v.getContext(), getDispatch().getSubscription()));

        tvCoverageMessage = (TextView) rootView.findViewById(R.id.fr_cd_coverage_message);

        progressBar = rootView.findViewById(R.id.fr_cd_request_progress);
        btnRequest = rootView.findViewById(R.id.fr_cd_request);
        btnRequest.setOnClickListener(v -> onRequestClicked());

        // Runs last because every populate step writes into the views found above.
        populateFields();
    }

    private void initScroll(View rootView) {
        scrollView = (ScrollView) rootView.findViewById(R.id.fr_cd_scroll_view);
        // View.setOnScrollChangeListener exists only from API 23 (M), so older devices listen
        // through the ViewTreeObserver instead; both paths call scrollButtonCheck.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> scrollButtonCheck());
        } else {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this::scrollButtonCheck);
        }

        btnScrollDown = rootView.findViewById(R.id.fr_cd_scroll_button);
        btnScrollDown.setOnClickListener(v -> {
            // Posting lets any pending layout finish before fullScroll(FOCUS_DOWN) jumps to the
            // bottom, and the button hides at once instead of waiting for the scroll callback.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
            btnScrollDown.setVisibility(View.GONE);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // canScrollVertically(1) is true when content remains below the visible area. Only this
        // method makes the button visible, so scrolling back up does not bring it back until the
        // next resume.
        if (scrollView.canScrollVertically(1)) {
            btnScrollDown.setVisibility(View.VISIBLE);
        }
    }

    private void scrollButtonCheck() {
        // Hides the button once the bottom is reached; it never shows it, since that is left to
        // onResume.
        if (!scrollView.canScrollVertically(1)) {
            btnScrollDown.setVisibility(View.GONE);
        }
    }

    private void populateFields() {
        CreateDispatchWrapper dispatch = getDispatch();

        // Chains through subscription, property and address without null checks, so the wrapper
        // must hold all three by this step.
        Address address = dispatch.getSubscription().getProperty().getAddress();
        tvAddress.setText(address.getFullAddress(true));
        tvProblem.setText(dispatch.getTaxonomyDescription(false));

        if (!Util.isListEmpty(dispatch.getImageAnswers())) {
            int count = dispatch.getImageAnswers().size();
            // count is passed twice: once to pick the plural form and once as the format argument,
            // e.g. 1 gives the singular text and 3 the plural.
            tvImagesCount.setText(getResources().getQuantityString(R.plurals.images_attached, count, count));
            tvImagesCount.setVisibility(View.VISIBLE);
        } else {
            tvImagesCount.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(dispatch.getNoteToServicer())) {
            tvNoteToServicer.setText(dispatch.getNoteToServicer());
            tvNoteToServicer.setVisibility(View.VISIBLE);
        } else {
            tvNoteToServicer.setVisibility(View.GONE);
        }

        populateTimeSlots();
        populateCreditCard();
        populateCoPay();
        populateRecall();
        checkPlanStartDate();
        checkCoverageMessage();
    }

    private void populateTimeSlots() {
        // Clears earlier rows so that repeated calls rebuild the list instead of appending
        // duplicates.
        vgPreferredDatesContainer.removeAllViews();
        TimeSlot[] timeSlots = getDispatch().getSelectedTimeSlots();
        for (int i = 0; i < timeSlots.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_preferred_time, vgPreferredDatesContainer, false);

            textView.setText(timeSlots[i].getFullDisplayTimes());
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesUtil.getIdForResName(getContext(), APPOINTMENT_ICON_NAME + (i + 1), ResourcesUtil.DefTypes.DRAWABLE), 0, 0, 0);

            vgPreferredDatesContainer.addView(textView);
        }
    }

    /**
     * The co-pay block appears when the subscription allows co-pay and the report is not
     * concierge, or always for maintenance reports. Otherwise it is left as the layout set it.
     * onCardSelectionFinished calls this again so the card line shows the newly chosen card.
     */
    private void populateCoPay() {
        if ((getDispatch().getSubscription().shouldShowCoPay() && getDispatch().getReportType() != ReportType.CONCIERGE)
                || getDispatch().getReportType() == ReportType.MAINTENANCE) {
            String copay = StringUtil.formatDollarValue(getDispatch().getCopayValue());
            tvCoPay.setText(getString(R.string.fr_cd_co_pay, copay));
            vgCoPayContainer.setVisibility(View.VISIBLE);

            // The amount left for the card after credits and rewards, e.g. co-pay 100, credits 30
            // and rewards 20 leave 50; if the deductions cover the whole co-pay the result is 0 or
            // below and the card line is hidden.
            int potentialDeduction = getDispatch().getCopayValue() - getDispatch().getAccountCreditsDeduction() - getDispatch().getMaintenanceRewardDeduction();

            // Dereferences the inherited creditCard, so a card must already be set whenever the
            // co-pay block is shown.
            tvCoPayCard.setText(getString(R.string.fr_cd_card_template, creditCard.getLastFour(), StringUtil.formatDollarValue(potentialDeduction)));
            tvCoPayAccountCredits.setText(getString(R.string.fr_cd_account_credits_template, StringUtil.formatDollarValue(getDispatch().getAccountCreditsDeduction())));
            tvCoPayMaintenanceRewards.setText(getString(R.string.fr_cd_maintenance_rewards_template, StringUtil.formatDollarValue(getDispatch().getMaintenanceRewardDeduction())));

            tvCoPayCard.setVisibility(potentialDeduction > 0 ? View.VISIBLE : View.GONE);
            tvCoPayAccountCredits.setVisibility(getDispatch().getAccountCreditsDeduction() > 0 ? View.VISIBLE :  View.GONE);
            tvCoPayMaintenanceRewards.setVisibility(getDispatch().getMaintenanceRewardDeduction() > 0 ? View.VISIBLE : View.GONE);

            // Only when some deduction exists does the co-pay row get a down arrow and become
            // tappable, toggling the details list through the tag set in initViews.
            if (getDispatch().getAccountCreditsDeduction() > 0 || getDispatch().getMaintenanceRewardDeduction() > 0) {
                tvCoPay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_co_pay, 0, R.drawable.ic_arrow_down, 0);
                tvCoPay.setOnClickListener(v -> onCoPayDetailsClicked());
            }
        }
    }

    private void populateRecall() {
        // The recall line is only ever made visible here; with no related dispatch it keeps its
        // layout visibility.
        if (getDispatch().getRelatedDispatch() != null) {
            tvRecall.setText(getString(R.string.fr_cd_recall_message, getDispatch().getRelatedDispatch().getConfirmationNumber()));
            tvRecall.setVisibility(View.VISIBLE);
        }
    }

    private void checkPlanStartDate() {
        // A null result from DispatchUtils means no warning applies, and the warning button stays
        // as laid out.
        String warning = DispatchUtils.getCoverageWarning(getDispatch().getReportType(), getDispatch().getSubscription());
        if (warning != null) {
            btnWarning.setText(getString(R.string.fr_cd_warning_button, warning));
            btnWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses one coverage message in priority order: concierge, then a homeowner plan that is
     * pending or waiting (for non-maintenance reports), then a system report on an appliance plan,
     * then the co-pay wording built from deductions.
     */
    private void checkCoverageMessage() {
        Subscription subscription = getDispatch().getSubscription();
        ReportType reportType = getDispatch().getReportType();
        Coverage coverage = getDispatch().getSubscription().getPlan().getCoverage();
        String coverageMessage;

        // Either a concierge report or a plan with concierge coverage wins before any other check,
        // hence the early return.
        if (reportType == ReportType.CONCIERGE || coverage == Coverage.CONCIERGE) {
            tvCoverageMessage.setText(R.string.fr_cd_concierge_coverage_message);
            return;
        }

        if (subscription.getPlan().getWarrantyType() == WarrantyType.HOMEOWNER
                && (subscription.getStatus() == SubscriptionStatus.PENDING || subscription.getStatus() == SubscriptionStatus.WAITING)
                && getDispatch().getReportType() != ReportType.MAINTENANCE) {
            // The waiting period from the subscription is inserted into the pending/waiting
            // message.
            coverageMessage = getString(R.string.fr_cd_pending_waiting_message, subscription.getWaitingPeriod());
            tvCoverageMessage.setText(coverageMessage);
        }  else if (reportType == ReportType.SYSTEM && coverage == Coverage.APPLIANCE) {
            tvCoverageMessage.setText(R.string.fr_cd_system_appliance_coverage_message);
        } else {
            String copayValue;

            // Each deduction fragment stays empty when its amount is zero, so the combined
            // template further on drops it.
            String accountCreditsMessage = "";
            if (getDispatch().getAccountCreditsDeduction() > 0) {
                accountCreditsMessage = getString(R.string.fr_cd_coverage_message_account_credits_deduction, StringUtil.formatDollarValue(getDispatch().getAccountCreditsDeduction()));
            }

            String maintenanceRewardsMessage = "";
            if (getDispatch().getMaintenanceRewardDeduction() > 0) {
                maintenanceRewardsMessage = getString(R.string.fr_cd_coverage_message_maintenance_rewards_deduction, StringUtil.formatDollarValue(getDispatch().getMaintenanceRewardDeduction()));
            }

            // With no deductions, a fresh dispatch quotes the full co-pay, while a recall quotes
            // the potential co-pay value instead.
            if (accountCreditsMessage.isEmpty() && maintenanceRewardsMessage.isEmpty()) {
                if (getDispatch().getRelatedDispatch() == null) {
                    String formattedCopay = StringUtil.formatDollarValue(getDispatch().getCopayValue());
                    copayValue = getString(R.string.fr_cd_coverage_message_copay, formattedCopay);
                } else {
                    String potentialCopay = StringUtil.formatDollarValue(getDispatch().getPotentialCopayValue());
                    copayValue = getString(R.string.fr_cd_coverage_message_copay_for_recall, potentialCopay);
                }

                coverageMessage = getString(R.string.fr_cd_coverage_message, copayValue);
                // The assembled string carries HTML markup, so it is converted to styled text
                // before display.
                tvCoverageMessage.setText(StringUtil.getHtmlSpannedText(coverageMessage));

            } else {
                // Uses the same subtraction as populateCoPay, e.g. 100 − 30 − 20 = 50 to be
                // charged; the card-charge fragment is included only when the result is positive.
                int potentialDeduction = getDispatch().getCopayValue() - getDispatch().getAccountCreditsDeduction() - getDispatch().getMaintenanceRewardDeduction();

                String copayWithDeductionMessage = "";
                if (potentialDeduction > 0) {
                    copayWithDeductionMessage = getString(R.string.fr_cd_coverage_message_copay_with_deduction,
                            StringUtil.formatDollarValue(potentialDeduction));
                }

                // The placeholder template takes three fragments, and any of them may be empty
                // depending on which amounts are above zero.
                copayValue = getString(
                        R.string.fr_cd_coverage_message_copay_placeholder,
                        copayWithDeductionMessage,
                        accountCreditsMessage,
                        maintenanceRewardsMessage
                );

                coverageMessage = getString(R.string.fr_cd_coverage_message, copayValue);
                tvCoverageMessage.setText(StringUtil.getHtmlSpannedText(coverageMessage));
            }
        }
    }

    @Override
    protected void showProgress() {
        // Swapping the request button for the progress bar removes the button while the call runs,
        // so it cannot be tapped a second time mid-request.
        dispatchCreationInProgress = true;
        progressBar.setVisibility(View.VISIBLE);
        btnRequest.setVisibility(View.GONE);
    }

    @Override
    protected void hideProgress() {
        dispatchCreationInProgress = false;
        progressBar.setVisibility(View.GONE);
        btnRequest.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCardSelectionFinished() {
        // The parent calls this after the user picks a card; it rebuilds the co-pay lines so the
        // card's last four digits and the amounts match the new selection.
        populateCoPay();
    }

    private void onCoPayDetailsClicked() {
        // The tag records whether the details are currently shown. The arrow is set for the
        // opposite state: when details are open it returns to down, and the tag is flipped to
        // match.
        boolean isShowing = (boolean) tvCoPay.getTag();
        int arrow = isShowing ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up;
        vgCoPayDetailsContainer.setVisibility(vgCoPayDetailsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        tvCoPay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_co_pay, 0, arrow, 0);
        tvCoPay.setTag(!isShowing);
    }

    private void onRequestClicked() {
        // Progress is shown before the asynchronous call, so the button is already hidden when the
        // request goes out.
        showProgress();

        int subId = getDispatch().getSubscription().getId();

        AnalyticsHelper.getInstance().trackEvent("Subscriber: Submit Appointment Request");
        CreateDispatchRequest request = new CreateDispatchRequest(getDispatch());
        // A new dispatch is posted under the subscription id, while a recall is posted under the
        // related dispatch's claim number; both use the same callback.
        if (getDispatch().getRelatedDispatch() == null) {
            ServiceBuilder.getDispatchWS().createDispatch(subId, request).enqueue(new CreateDispatchCallback());
        } else {
            ServiceBuilder.getDispatchWS().createRecallDispatch(getDispatch().getRelatedDispatch().getClaimNumber(), request)
                    .enqueue(new CreateDispatchCallback());
        }
    }

    /**
     * Returns true when the response was dealt with as an error (unauthorized or unsuccessful),
     * telling the caller to stop. It returns false only for a successful response.
     */
    private boolean handleResponseError(Response<Dispatch> response) {

        if (ErrorResponseHelper.handleIfUnauthorized(getActivity(), response)) {
            return true;
        }

        if (!response.isSuccessful()) {

            ResponseError error = ErrorResponseHelper.parseErrorBody(response);

            // When the error body cannot be parsed, the general error string is used, so
            // errorMessage is not null for the contains check.
            String errorMessage = error != null ? error.getUiErrorMessage(getActivity()) : getString(R.string.error_general);

            Timber.d("WS Error: %s", errorMessage);

            // Card failures are recognised by the text "credit card" in the message. They mark the
            // dispatch's card invalid, redraw the card view and offer a card change instead of a
            // toast.
            if (errorMessage.contains("credit card")) {
                getDispatch().getCreditCard().setInvalid(true);
                populateCreditCard();
                showChangeCreditCardDialog();
            } else {
                SuperToast.show(getActivity(), errorMessage, R.style.ToastError);
            }

            return true;
        }

        return false;
    }

    private void showChangeCreditCardDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
        dialog.setIcon(R.drawable.ic_card_decline);
        dialog.setTitle(R.string.fr_cd_error_card_declined);
        // With two or more saved cards the action opens the card picker. Otherwise it opens
        // UpdatePaymentActivity to add one. Both use REQUEST_CODE_CHANGE_CARD so the result comes
        // back to the card-handling parent.
        boolean hasMultipleCards = CreditCardsSingleton.getInstance().getAll().size() >= 2;
        dialog.setActionButton(hasMultipleCards ? R.string.change_card : R.string.add_new_card, dialog1 -> {
            if (hasMultipleCards) {
                openCardsDialog(Codes.REQUEST_CODE_CHANGE_CARD);
            } else {
                UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
                        true, R.string.aup_need_card_message, R.string.add_card, Codes.REQUEST_CODE_CHANGE_CARD);
            }
            dialog1.dismiss();
        });

        dialog.show();
    }

    private void showSuccessDialog(boolean copayCharged) {
        SuperFullScreenDialog dialog = new SuperFullScreenDialog(getActivity());
        dialog.setIcon(R.drawable.ic_dialog_request_sent);
        dialog.setTitle(R.string.fr_cd_success_dialog_title);
        dialog.setSubtitle(R.string.fr_cd_success_dialog_subtitle);
        dialog.setMessage(copayCharged ? R.string.fr_cd_success_dialog_message_copay_charged : R.string.fr_cd_success_dialog_message);
        dialog.setActionButton(R.string.ok_got_it, Dialog::dismiss);
        // Any dismissal, through the button or otherwise, sets the refresh result and closes the
        // hosting activity, ending the flow.
        dialog.setOnDismissListener(dialogInterface -> {
            getActivity().setResult(Codes.RESULT_CODE_REFRESH);
            getActivity().finish();
        });
        dialog.show();
    }

    public boolean isDispatchCreationInProgress() {
        return dispatchCreationInProgress;
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, so they can touch views
     * directly.
     */
    private class CreateDispatchCallback implements Callback<Dispatch> {
        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
            // Hiding progress first brings the request button back on every outcome, including
            // errors the user can retry.
            hideProgress();

            if (handleResponseError(response)) return;

            // Only successful responses reach here, and the body's flag chooses whether the
            // success text mentions a co-pay charge.
            showSuccessDialog(response.body().isCopayChargedOnCreation());
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t) {
            hideProgress();

            // Transport or parsing failures skip handleResponseError and go straight to the shared
            // failure handler.
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }
}
