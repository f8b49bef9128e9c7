/*
 * Shows the details of one dispatch on a screen hosted by DispatchOverviewActivity, reading the
 * Dispatch from the fragment arguments when it attaches. onCreateView binds the views, fills them
 * from the dispatch through populateFields, and starts Retrofit calls for the question answers
 * and, when a servicer id is known, for the servicer details and metrics. Their callbacks fill the
 * answer list or store results in fields, and onDestroy cancels any call still running. Many views
 * are null-checked, so a layout from getFragmentLayoutRes may leave parts out. User actions open
 * links, dialogs, the calendar or other activities, and a finished cancel or refresh result sets
 * RESULT_CODE_REFRESH on the host and closes it.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.activities.RepairCoverageActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.ServicerDetailsDialog;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.Answer;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.Estimate;
import com.lorrenix.subscriber.entities.EstimateDecision;
import com.lorrenix.subscriber.entities.OriginalDispatch;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.Servicer;
import com.lorrenix.subscriber.entities.ServicerMetrics;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.responses.AnswerResponse;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.helpers.SuperClickableSpan;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DispatchOverviewFragment extends Fragment {
    /**
     * Request code for the calendar permission request; onRequestPermissionsResult matches on it
     * to carry on with adding the event.
     */
    protected static final int REQUEST_CODE_ADD_TO_CALENDAR = 201;
    protected static final int REQUEST_CODE_OOP_CHARGE_REQUEST = 202;

    /**
     * Read from the "dispatch" argument in onAttach, so the arguments must hold it before attach;
     * every populate step reads from it.
     */
    protected Dispatch dispatch;

    protected TextView tvStatus;
    protected TextView tvTitle;
    protected TextView tvSubtitle;
    protected TextView tvLocation;
    protected TextView tvPreferredTimeSlot;
    protected TextView tvPreferredTimeSlot2;
    protected TextView tvPreferredTimeSlot3;
    protected TextView tvConfirmationNumber;
    protected TextView tvNotes;
    protected TextView tvRecall;
    protected TextView tvAppointmentDetails;
    protected TextView tvServicer;
    protected TextView tvServicerName;
    protected TextView tvCoPay;

    protected ViewGroup vgAddToCalendarContainer;
    protected ViewGroup vgShowServicerContainer;
    protected ViewGroup vgAwaitingApprovalContainer;
    protected ViewGroup vgJobNotCompletedContainer;
    protected View btnOopCharge;
    protected LinearLayout llAnswerContainer;

    protected TextView btnWarning;
    protected TextView tvCashOutInfo;
    protected View btnAddToCalendar;

    protected View cancelContainer;
    protected View btnCancelDisabledQuestion;
    protected View btnCancel;
    protected View cancelProgress;

    protected View btnShowServicer;

    protected ViewGroup vgResolutionCostContainer;
    protected ViewGroup vgResolutionContainer;
    protected ViewGroup vgCostsContainer;
    protected TextView tvResolution;
    protected TextView tvTotalJobCost;
    protected TextView tvTotalCovered;
    protected TextView tvTotalOOP;

    /**
     * Filled only by ServicerCallback; showServicer does nothing while it is still null.
     */
    private Servicer servicer;
    /**
     * Filled by ServicerMetricsCallback and handed to the dialog with the servicer; may still be
     * null when the dialog opens if the metrics call has not returned yet.
     */
    private ServicerMetrics servicerMetrics;

    /**
     * Kept in fields only so onDestroy can cancel them.
     */
    private Call<AnswerResponse> answersCall;
    private Call<Servicer> servicerCall;
    private Call<ServicerMetrics> servicerMetricsCall;
    private Call<ResponseMessage> cancelDispatchCall;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast on any other host, because showOriginalDispatch later casts getActivity() to
        // DispatchOverviewActivity and the cancel and OOP flows set a result on the host.
        if (!(activity instanceof DispatchOverviewActivity)) {
            throw new IllegalArgumentException("DispatchOverviewFragment can be used only with DispatchOverviewActivity");
        }

        dispatch = getArguments().getParcelable("dispatch");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses can swap the layout by overriding getFragmentLayoutRes; initViews then finds
        // only the ids that layout contains.
        View view = inflater.inflate(getFragmentLayoutRes(), container, false);

        initViews(view);
        // Views must be bound by initViews before populateFields touches them.
        populateFields();

        answersCall = ServiceBuilder.getDispatchWS().getAnswers(dispatch.getConfirmationNumber());
        answersCall.enqueue(new AnswersCallback());

        // A result of 0 means neither the technician nor the dispatch carries a servicer, so both
        // servicer calls are skipped and their fields stay null.
        int servicerId = getServicerId();
        if (servicerId != 0) {
            servicerCall = ServiceBuilder.getServicerWS().getServicerDetails(servicerId);
            servicerCall.enqueue(new ServicerCallback());

            servicerMetricsCall = ServiceBuilder.getServicerWS().getServicerMetrics(servicerId);
            servicerMetricsCall.enqueue(new ServicerMetricsCallback());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display populateFields therefore runs twice, once from onCreateView and once
        // here; it runs again on every later resume.
        populateFields();
    }

    @Override
    public void onDestroy() {
        // Calls still in flight are cancelled. servicerCall and servicerMetricsCall are null here
        // when no servicer id was found, cancelDispatchCall when no cancel was asked.
        RetrofitCallHelper.cancelCalls(answersCall, servicerCall, servicerMetricsCall, cancelDispatchCall);

        super.onDestroy();
    }

    protected void initViews(View v) {
        tvStatus = (TextView) v.findViewById(R.id.fdo_status);
        tvTitle = (TextView) v.findViewById(R.id.fdo_title);
        tvSubtitle = (TextView) v.findViewById(R.id.fdo_subtitle);
        tvLocation = (TextView) v.findViewById(R.id.fdo_location);
        tvPreferredTimeSlot = (TextView) v.findViewById(R.id.fdo_preferred_time_slot);
        tvPreferredTimeSlot2 = (TextView) v.findViewById(R.id.fdo_preferred_time_slot_2);
        tvPreferredTimeSlot3 = (TextView) v.findViewById(R.id.fdo_preferred_time_slot_3);
        tvConfirmationNumber = (TextView) v.findViewById(R.id.fdo_confirmation_number);
        tvNotes = (TextView) v.findViewById(R.id.fdo_notes);
        tvRecall = (TextView) v.findViewById(R.id.fdo_recall);
        tvAppointmentDetails = (TextView) v.findViewById(R.id.fdo_scheduled_interval);
        tvServicer = (TextView) v.findViewById(R.id.fdo_servicer);
        tvServicerName = (TextView) v.findViewById(R.id.fdo_servicer_name);
        tvCoPay = v.findViewById(R.id.fdo_co_pay);

        btnOopCharge = v.findViewById(R.id.fdo_oop_charge);
        llAnswerContainer = (LinearLayout) v.findViewById(R.id.fdo_answer_container);
        btnWarning = (TextView) v.findViewById(R.id.fdo_warning);
        // The warning view is absent from some layouts; the click opens the repair coverage screen
        // for the dispatch's subscription.
        if (btnWarning != null) {
            btnWarning.setOnClickListener(v1 ->
                    RepairCoverageActivity.open(v1.getContext(), dispatch.getSubscription()));
        }
        tvCashOutInfo = (TextView) v.findViewById(R.id.fdo_info);
        btnAddToCalendar = v.findViewById(R.id.fdo_btn_add_to_calendar);
        btnShowServicer = v.findViewById(R.id.fdo_btn_show_servicer);
        setupCancelButton(v);

        vgAddToCalendarContainer = (ViewGroup) v.findViewById(R.id.fdo_add_to_calendar_container);
        vgShowServicerContainer = (ViewGroup) v.findViewById(R.id.fdo_show_servicer_container);
        vgAwaitingApprovalContainer = (ViewGroup) v.findViewById(R.id.fdo_awaiting_approval_container);
        vgJobNotCompletedContainer = (ViewGroup) v.findViewById(R.id.fdo_job_not_completed_container);

        setupResolutionViews(v);
    }

    /**
     * Looks up the cancel views; the listeners are set only when the views exist in the layout,
     * and the "why disabled" button opens an explanation popup.
     */
    private void setupCancelButton(View v) {
        cancelContainer = v.findViewById(R.id.fdo_cancel_container);

        btnCancelDisabledQuestion = v.findViewById(R.id.fdo_cancel_disabled_question);
        if (btnCancelDisabledQuestion != null) {
            btnCancelDisabledQuestion.setOnClickListener(v1 -> openCancelDisabledExplanation());
        }

        btnCancel = v.findViewById(R.id.fdo_btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v1 -> onCancelButtonClicked());
        }

        cancelProgress = v.findViewById(R.id.fdo_cancel_progress);
    }

    /**
     * Binds the accepted-estimate section; populateResolution returns early when the outer
     * container is missing from the layout.
     */
    private void setupResolutionViews(View v) {
        vgResolutionCostContainer = (ViewGroup) v.findViewById(R.id.fdo_resolution_cost_container);
        vgResolutionContainer = (ViewGroup) v.findViewById(R.id.fdo_resolution_container);
        tvResolution = (TextView) v.findViewById(R.id.fdo_resolution_value);

        vgCostsContainer = (ViewGroup) v.findViewById(R.id.fdo_costs_container);

        tvTotalJobCost = (TextView) v.findViewById(R.id.fdo_total_job_cost_value);
        tvTotalCovered = (TextView) v.findViewById(R.id.fdo_total_covered_value);
        tvTotalOOP = (TextView) v.findViewById(R.id.fdo_total_oop_value);
    }

    /**
     * Fills every view from the dispatch; the OOP charge button is shown only when the dispatch
     * flags a pending additional charge request.
     */
    protected void populateFields() {
        tvTitle.setText(dispatch.toString());

        tvSubtitle.setText(dispatch.getProblem());
        // Hides the subtitle when there is no problem text, so an empty line takes no space.
        tvSubtitle.setVisibility(TextUtils.isEmpty(dispatch.getProblem()) ? View.GONE : View.VISIBLE);

        tvLocation.setText(dispatch.getProperty().getAddress().toString());

        populateStatus(dispatch.getStatus());
        tvConfirmationNumber.setText(getString(R.string.confirmation_no_prefix,
                dispatch.getConfirmationNumber()));
        populateNotes();
        populateRecall();

        if (dispatch.getHasAdditionalOOPChargeRequest()) {
            addBtnForOopChargeRequest();
        }

        populateCashOutInfoMessage(dispatch.getStatus());
        checkPlanStartDate();
        populateCoPay();
        populateResolution();
    }

    /**
     * Shows "recall of" text only for recall dispatches, with the original dispatch's confirmation
     * number turned into a link.
     */
    private void populateRecall() {
        if (tvRecall == null) {
            return;
        }

        if (!DispatchUtils.isDispatchRecall(dispatch)) {
            tvRecall.setVisibility(View.GONE);
            return;
        }

        final String confirmationNumber = dispatch.getOriginalDispatch().getConfirmationNumber();
        final String text = getString(R.string.fdo_recall, confirmationNumber);
        Spannable recallText = new SpannableString(text);

        // The link and color spans cover the first place the number appears in the formatted text;
        // for example a number "A1" found at index 10 gives the span 10 to 12.
        int start = text.indexOf(confirmationNumber);
        int end = start + confirmationNumber.length();

        ClickableSpan recallLinkSpan = new SuperClickableSpan() {
            @Override
            public void onClick(View view) {
                showOriginalDispatch(dispatch.getOriginalDispatch());
            }
        };
        recallText.setSpan(recallLinkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat
                .getColor(getContext(), R.color.selector_dodger_blue));
        recallText.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvRecall.setText(recallText, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; the transparent
        // highlight keeps a colored box from flashing over the link when pressed.
        tvRecall.setMovementMethod(LinkMovementMethod.getInstance());
        tvRecall.setHighlightColor(Color.TRANSPARENT);
        tvRecall.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the full original dispatch by its confirmation number and hands it to the host
     * activity, which redisplays the screen with it.
     */
    private void showOriginalDispatch(OriginalDispatch originalDispatch) {
        Call<Dispatch> getDispatch = ServiceBuilder.getDispatchWS().getDispatch(originalDispatch.getConfirmationNumber());

        getDispatch.enqueue(new Callback<Dispatch>() {
            @Override
            public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                // handleError returns true when the response was an error it has dealt with, so
                // nothing more is done.
                if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                    return;
                }

                // The fragment may have been detached while the call ran, so the host is checked
                // before the cast.
                if (getActivity() != null) {
                    ((DispatchOverviewActivity) getActivity()).refreshData(response.body());
                }
            }

            @Override
            public void onFailure(Call<Dispatch> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getActivity(), t);
            }
        });
    }

    /**
     * Groups statuses by color: pending review states yellow, declined or canceled red, resolved
     * or completed green, and any other status the default blue.
     */
    private void populateStatus(DispatchStatus status) {
        tvStatus.setText(status.resValue);

        int drawable;
        switch (status) {
            case CLAIM_REVIEW:
            case AWAITING_ESTIMATE:
            case OOP_CHARGE_REQUEST_PENDING:
            case AWAITING_CUSTOMER_CONFIRMATION:
            case PROCUREMENT_REVIEW:
            case ORDER_PLACED:
                drawable = R.drawable.bg_dispatch_status_selective_yellow;
                break;
            case DECLINED:
            case CANCELED:
                drawable = R.drawable.bg_dispatch_status_red;
                break;

            case SERVICE_RESOLUTION:
            case COMPLETED:
                drawable = R.drawable.bg_dispatch_status_green;
                break;

            default:
                drawable = R.drawable.bg_dispatch_status_dodger_blue;
                break;
        }

        tvStatus.setBackgroundResource(drawable);
    }

    private void populateNotes() {
        if (tvNotes == null) {
            return;
        }

        if (TextUtils.isEmpty(dispatch.getSubscriberNotes())) {
            tvNotes.setVisibility(View.GONE);
        } else {
            tvNotes.setText(dispatch.getSubscriberNotes());
            tvNotes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only cash-out dispatches get the message; it uses the same yellow and green groups as
     * populateStatus, but declined and canceled fall to blue here since there is no red branch.
     * Non-cash-out dispatches leave the view as it was.
     */
    private void populateCashOutInfoMessage(DispatchStatus status) {
        if (dispatch.isCashOutOption()) {
            int drawableLeft;
            int background;
            int textAppearance;
            switch (status) {
                case CLAIM_REVIEW:
                case AWAITING_ESTIMATE:
                case OOP_CHARGE_REQUEST_PENDING:
                case AWAITING_CUSTOMER_CONFIRMATION:
                case PROCUREMENT_REVIEW:
                case ORDER_PLACED:
                    textAppearance = R.style.InfoLabel_Yellow;
                    background = R.drawable.selector_rounded_info_yellow;
                    drawableLeft = R.drawable.ic_info_yellow;
                    break;
                case SERVICE_RESOLUTION:
                case COMPLETED:
                    textAppearance = R.style.InfoLabel_Green;
                    background = R.drawable.selector_rounded_info_green;
                    drawableLeft = R.drawable.ic_info_green;
                    break;
                default:
                    textAppearance = R.style.InfoLabel_Blue;
                    background = R.drawable.selector_rounded_info_blue;
                    drawableLeft = R.drawable.ic_info_blue;
                    break;
            }
            tvCashOutInfo.setText(R.string.ds_oop_charge_cash_out_message);
            tvCashOutInfo.setTextAppearance(getContext(), textAppearance);
            tvCashOutInfo.setBackgroundResource(background);
            tvCashOutInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, 0, 0, 0);
            tvCashOutInfo.setVisibility(View.VISIBLE);
            // Called after the drawable and text are set so the alignment works on the final
            // layout, with a 3 dp value.
            Util.alignDrawable(getContext(), tvCashOutInfo, Util.dpToPx(3));

        }
    }

    /**
     * Shows the preferred time slot with a calendar icon, or hides it when the dispatch has no
     * display times.
     */
    protected void populateStartingDate() {
        if (!TextUtils.isEmpty(dispatch.getDisplayTimes())) {
            tvPreferredTimeSlot.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar, 0, 0, 0);
            tvPreferredTimeSlot.setText(dispatch.getDisplayTimes());
            tvPreferredTimeSlot.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot.setVisibility(View.GONE);
        }
    }

    /**
     * When times exist they move into the add-to-calendar box and the plain time slot is hidden so
     * the same times do not show twice.
     */
    public void populateAddToCalendar() {
        if (!TextUtils.isEmpty(dispatch.getDisplayTimes())) {
            tvAppointmentDetails.setText(dispatch.getDisplayTimes());
            vgAddToCalendarContainer.setVisibility(View.VISIBLE);
            tvPreferredTimeSlot.setVisibility(View.GONE);

            if (btnAddToCalendar != null) {
                btnAddToCalendar.setOnClickListener(v -> addDispatchToCalendar());
            }
        } else {
            vgAddToCalendarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The container is shown first and hidden again when no name is found; the button only opens
     * the dialog once ServicerCallback has loaded the servicer.
     */
    protected void populateServicer() {
        vgShowServicerContainer.setVisibility(View.VISIBLE);

        String servicerName = getServicerName();
        if (servicerName != null) {
            tvServicerName.setText(servicerName);

            if (btnShowServicer != null) {
                btnShowServicer.setOnClickListener(v -> showServicer());
            }
        } else {
            vgShowServicerContainer.setVisibility(View.GONE);
        }
    }

    protected void checkPlanStartDate() {
        // Only claim review and scheduling in progress can show a coverage warning; for other
        // statuses the warning view is left untouched.
        if (btnWarning == null
                || (dispatch.getStatus() != DispatchStatus.CLAIM_REVIEW
                && dispatch.getStatus() != DispatchStatus.SCHEDULING_IN_PROGRESS)) {
            return;
        }

        String coverageWarning = DispatchUtils.getCoverageWarning(
                dispatch.getReportType(), dispatch.getSubscription());
        // A null warning from DispatchUtils means coverage is fine for this report type and
        // subscription, so the button is hidden.
        if (coverageWarning != null) {
            btnWarning.setText(getString(R.string.fr_cd_warning_button, coverageWarning));
            btnWarning.setVisibility(View.VISIBLE);
        } else {
            btnWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the copay for subscriptions that allow it, never for concierge reports; when shown the
     * view is made visible, otherwise its visibility is left as the layout set it.
     */
    protected void populateCoPay() {
        if (tvCoPay == null) {
            return;
        }
        Subscription subscription = dispatch.getSubscription();
        if (subscription != null
                && subscription.shouldShowCoPay()
                && dispatch.getReportType() != ReportType.CONCIERGE) {
            int planCopay = subscription.getCopay();
            // A copay in the cost calculation details takes priority over the plan's; for example
            // a plan copay of 75 with a details copay of 50 shows 50, and with no details copay
            // shows 75.
            int copay = dispatch.getCostCalculationDetails() != null
                    && dispatch.getCostCalculationDetails().getCopay() != null
                    ? dispatch.getCostCalculationDetails().getCopay() : planCopay;
            String formattedCopay = StringUtil.formatDollarValue(copay);
            tvCoPay.setText(getString(R.string.fr_cd_co_pay, formattedCopay));
            tvCoPay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cost and resolution section appears only for an accepted estimate; this reads
     * getCostEstimate and getCostCalculationDetails without null checks, so an accepted estimate
     * needs both present.
     */
    private void populateResolution() {
        if (vgResolutionCostContainer == null) {
            return;
        }

        Estimate estimate = dispatch.getEstimate();
        if (estimate == null || !estimate.isAccepted()) {
            vgResolutionCostContainer.setVisibility(View.GONE);
            return;
        }

        vgResolutionCostContainer.setVisibility(View.VISIBLE);
        vgCostsContainer.setVisibility(View.VISIBLE);
        tvTotalJobCost.setText(StringUtil.formatDollarValue(dispatch.getCostEstimate().getFix()));
        tvTotalCovered.setText(StringUtil.formatDollarValue(dispatch.getCostCalculationDetails().getTotalCovered()));
        tvTotalOOP.setText(StringUtil.formatDollarValue(dispatch.getCostCalculationDetails().getOutOfPocket()));

        EstimateDecision decision = estimate.getEstimateDecision();
        if (decision != null && decision.isApproved()) {
            vgResolutionContainer.setVisibility(View.VISIBLE);

            // The subscriber's chosen option wins over the general decision option when it is not
            // empty.
            String decisionText = !TextUtils.isEmpty(decision.getSubscriberDecisionOption())
                    ? decision.getSubscriberDecisionOption() : decision.getDecisionOption();
            tvResolution.setText(decisionText);

            // The reason is added on a new line only when one exists and the decision does not ask
            // to hide it; for example option "Repair" with reason "Parts" shows two lines.
            if (!TextUtils.isEmpty(decision.getReasonOption()) && !decision.isHideReason()) {
                tvResolution.append("\n");
                tvResolution.append(getString(R.string.reason, decision.getReasonOption()));
            }
        } else {
            vgResolutionContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the list from scratch, clearing old rows first so a repeated response does not add
     * duplicates; each answer adds a question line then an answer line.
     */
    private void populateAnswers(AnswerResponse response) {
        if (llAnswerContainer != null) {
            llAnswerContainer.removeAllViews();
            for (Answer answer : response.getAnswers()) {
                TextView tvQuestion = new TextView(getContext());
                tvQuestion.setText(answer.getQuestionText());
                // Sizes come from dimension resources already in pixels, so COMPLEX_UNIT_PX stops
                // the TextView from scaling them again.
                tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourcesUtil.getDimensionPixelSize(llAnswerContainer.getContext(), R.dimen.secondary_font));
                tvQuestion.setTextColor(ContextCompat.getColor(llAnswerContainer.getContext(), R.color.lynch));
                tvQuestion.setPadding(0, 0, 0, ResourcesUtil.getDimensionPixelSize(llAnswerContainer.getContext(), R.dimen.tertiary_margin));

                TextView tvAnswer = new TextView(getContext());
                tvAnswer.setText(answer.getAnswerText());
                tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourcesUtil.getDimensionPixelSize(llAnswerContainer.getContext(), R.dimen.primary_font));
                tvAnswer.setPadding(0, 0, 0, ResourcesUtil.getDimensionPixelSize(llAnswerContainer.getContext(), R.dimen.secondary_margin));
                tvAnswer.setTextColor(ContextCompat.getColor(llAnswerContainer.getContext(), R.color.outer_space));

                llAnswerContainer.addView(tvQuestion);
                llAnswerContainer.addView(tvAnswer);
            }
        }
    }

    protected void addDispatchToCalendar() {
        // Both calendar permissions are required; if either is missing both are requested and the
        // add continues from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            };

            requestPermissions(permissions, REQUEST_CODE_ADD_TO_CALENDAR);
            return;
        }

        addDispatchToCalendar(dispatch);
    }

    /**
     * Opens the servicer dialog with the loaded details and whatever metrics have arrived; a tap
     * before ServicerCallback succeeds does nothing.
     */
    private void showServicer() {
        if (servicer == null) {
            return;
        }
        ServicerDetailsDialog dialog = new ServicerDetailsDialog(getContext());
        dialog.setData(servicer, servicerMetrics);
        dialog.show();
    }

    /**
     * Adds the event with the dispatch's start and end, the app name, its title and the property
     * address as location.
     */
    private void addDispatchToCalendar(Dispatch dispatch) {
        AndroidActions.addEventToCalendar(getActivity(), dispatch.getStarting(), dispatch.getEnding(),
                getString(R.string.app_name), dispatch.getTitle(), dispatch.getProperty().getAddress().toString());
    }

    /**
     * The button is absent from some layouts; the OOP activity is opened with this fragment so its
     * result comes back to onActivityResult here.
     */
    protected void addBtnForOopChargeRequest() {
        if (btnOopCharge != null) {
            btnOopCharge.setVisibility(View.VISIBLE);
            btnOopCharge.setOnClickListener(v ->
                    OopChargeRequestActivity.open(this, REQUEST_CODE_OOP_CHARGE_REQUEST, dispatch));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 202 is the request code this fragment and ActivityDoFragment use to open
        // OopChargeRequestActivity. Result 100 is passed on to the host activity's caller before
        // the host closes.
        if (requestCode == REQUEST_CODE_OOP_CHARGE_REQUEST && resultCode == Codes.RESULT_CODE_REFRESH && getActivity() != null) {
            getActivity().setResult(Codes.RESULT_CODE_REFRESH);
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_ADD_TO_CALENDAR) {
            addDispatchToCalendar(dispatch);
        }
    }

    /**
     * Explains why cancelling is disabled; the message is rendered as HTML from the string
     * resource.
     */
    private void openCancelDisabledExplanation() {
        SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
        dialog.setIcon(R.drawable.ic_dialog_cancel_calendar);
        dialog.setTitle(R.string.fdo_cancel_disabled_question);
        dialog.setHtmlMessage(getString(R.string.fdo_cancel_disabled_explanation));
        dialog.setActionButton(R.string.ok_got_it, Dialog::dismiss);
        dialog.show();
    }

    /**
     * Asks for confirmation first; only the red action button starts cancelDispatch, and the popup
     * is dismissed right after the call is queued.
     */
    private void onCancelButtonClicked() {
        SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
        dialog.setIcon(R.drawable.ic_dialog_cancel_calendar);
        dialog.setTitle(R.string.fdo_cancel_dialog_title);
        dialog.setMessage(R.string.fdo_cancel_dialog_message);
        dialog.setActionButton(R.string.cancel_appointment, popup -> {
            cancelDispatch();
            popup.dismiss();
        });
        dialog.setActionButtonRed();
        dialog.show();
    }

    /**
     * Dismissing this dialog in any way runs the listener, so the host always closes after a
     * successful cancel.
     */
    private void showCancelSuccessDialog() {
        SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
        dialog.setTitle(R.string.fdo_canceled_dialog_title);
        dialog.setMessage(R.string.fdo_canceled_dialog_message);
        dialog.setActionButton(R.string.ok_got_it, Dialog::dismiss);
        dialog.setOnDismissListener(dialog1 -> {
            // Result code reported to the caller once the dispatch has been canceled
            getActivity().setResult(Codes.RESULT_CODE_REFRESH);
            getActivity().finish();
        });
        dialog.show();
    }

    /**
     * The button is hidden and a spinner shown while the call runs so the cancel cannot be sent
     * twice; CancelCallback restores the button on error.
     */
    private void cancelDispatch() {
        btnCancel.setVisibility(View.GONE);
        cancelProgress.setVisibility(View.VISIBLE);

        cancelDispatchCall =
                ServiceBuilder.getDispatchWS().cancelDispatch(dispatch.getConfirmationNumber());
        cancelDispatchCall.enqueue(new CancelCallback());
    }

    /**
     * The technician's servicer takes priority over the servicer set directly on the dispatch; 0
     * is returned when neither is present.
     */
    private int getServicerId() {
        if (dispatch.getTechnician() != null && dispatch.getTechnician().getServicer() != null) {
            return dispatch.getTechnician().getServicer().getId();
        } else if (dispatch.getServicer() != null) {
            return dispatch.getServicer().getId();
        }
        return 0;
    }

    /**
     * Uses the same priority as getServicerId, but a technician without a servicer yields the
     * technician's own name, so a name can show while the servicer id is 0 and no details are
     * loaded.
     */
    protected String getServicerName() {
        if (dispatch.getTechnician() != null) {
            if (dispatch.getTechnician().getServicer() != null) {
                return dispatch.getTechnician().getServicer().getName();
            } else {
                return dispatch.getTechnician().getName();
            }
        } else if (dispatch.getServicer() != null) {
            return dispatch.getServicer().getName();
        }
        return null;
    }

    /**
     * Subclasses override this to supply a different layout built from the same view ids.
     */
    protected int getFragmentLayoutRes() {
        return R.layout.fragment_dispatch_overview;
    }

    /**
     * Fills the answer list once the answers call succeeds; errors and failures go to
     * ErrorResponseHelper.
     */
    private class AnswersCallback implements Callback<AnswerResponse> {
        @Override
        public void onResponse(Call<AnswerResponse> call, Response<AnswerResponse> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                return;
            }

            populateAnswers(response.body());
        }

        @Override
        public void onFailure(Call<AnswerResponse> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Stores the servicer for the dialog and enables the show button only when the body is not
     * null.
     */
    private class ServicerCallback implements Callback<Servicer> {
        @Override
        public void onResponse(Call<Servicer> call, Response<Servicer> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                return;
            }

            servicer = response.body();
            if (btnShowServicer != null) {
                btnShowServicer.setEnabled(servicer != null);
            }
        }

        @Override
        public void onFailure(Call<Servicer> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Stores the metrics that showServicer passes to the dialog with the servicer.
     */
    private class ServicerMetricsCallback implements Callback<ServicerMetrics> {
        @Override
        public void onResponse(Call<ServicerMetrics> call, Response<ServicerMetrics> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                return;
            }

            servicerMetrics = response.body();
        }

        @Override
        public void onFailure(Call<ServicerMetrics> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Hides the spinner in every outcome; the cancel button comes back on an error or failure, and
     * success shows the dialog that closes the host.
     */
    private class CancelCallback implements Callback<ResponseMessage> {
        @Override
        public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
            cancelProgress.setVisibility(View.GONE);

            // This overload of handleError is used without the extra flag the other callbacks
            // pass.
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                btnCancel.setVisibility(View.VISIBLE);
                return;
            }

            showCancelSuccessDialog();
        }

        @Override
        public void onFailure(Call<ResponseMessage> call, Throwable t) {
            btnCancel.setVisibility(View.VISIBLE);
            cancelProgress.setVisibility(View.GONE);

            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }
}
