/*
 * Binds one Dispatch to a recycled card view. populate sets the status chip, title, address and
 * confirmation number, then runs one status-specific branch that decides which time slots,
 * servicer line, action button, message, total and rating controls show. After the branch, the
 * recall line and the out-of-pocket extras are applied for every status, and they can override the
 * button and message the branch set. Because the holder is reused for other dispatches, each
 * branch sets visibility on the views it controls instead of relying on layout defaults. The
 * dispatch is stored as a view tag on the card and its buttons, so the shared listeners passed to
 * the constructor can identify the dispatch that was acted on.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.CustomerAcceptance;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.TimeSlot;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.StringUtil;

/**
 * Views are looked up once in the constructor and listeners are supplied by the caller; the shown
 * code never reassigns either after construction.
 */
public class DispatchViewHolder extends CustomViewHolder<Dispatch> {

    private TextView tvStatus;
    private TextView tvTitle;
    private TextView tvLocation;
    private TextView tvPreferredTimeSlot;
    private TextView tvPreferredTimeSlot2;
    private TextView tvPreferredTimeSlot3;
    private TextView tvConfirmationNumber;
    private TextView tvServicer;
    private TextView tvRecall;
    private View divider;
    private TextView tvExtraLabel;
    private TextView btnAction;
    private TextView btnText;
    private TextView tvInfo;
    private TextView tvMessage;
    private ViewGroup vgRatingContainer;

    /**
     * Also attached to the en-route card's outlined button, so that button and a tap on the card
     * go to the same handler.
     */
    private View.OnClickListener openDispatchListener;
    private View.OnClickListener openCustomerAcceptanceListener;
    private View.OnClickListener openOopChargeRequestListener;
    private View.OnClickListener addToCalendarListener;

    private ViewGroup llCashOutContainer;

    /**
     * Attached only to the large rating bar, and only on completed cards that have no rating yet.
     */
    private RatingBar.OnRatingBarChangeListener rateDispatchListener;

    public DispatchViewHolder(View itemView,
                              View.OnClickListener openDispatchListener,
                              View.OnClickListener addToCalendarListener,
                              View.OnClickListener openCustomerAcceptanceListener,
                              View.OnClickListener openOopChargeRequestListener,
                              RatingBar.OnRatingBarChangeListener rateDispatchListener) {
        super(itemView);

        this.openDispatchListener = openDispatchListener;
        this.openCustomerAcceptanceListener = openCustomerAcceptanceListener;
        this.openOopChargeRequestListener = openOopChargeRequestListener;
        this.rateDispatchListener = rateDispatchListener;

        // populate puts the dispatch in this view's tag, which is how a click on the card can be
        // tied to a dispatch.
        itemView.setOnClickListener(openDispatchListener);

        tvStatus = (TextView) itemView.findViewById(R.id.id_status);
        tvTitle = (TextView) itemView.findViewById(R.id.id_title);
        tvLocation = (TextView) itemView.findViewById(R.id.id_location);
        tvPreferredTimeSlot = (TextView) itemView.findViewById(R.id.id_preferred_time_slot);
        tvPreferredTimeSlot2 = (TextView) itemView.findViewById(R.id.id_preferred_time_slot_2);
        tvPreferredTimeSlot3 = (TextView) itemView.findViewById(R.id.id_preferred_time_slot_3);
        tvConfirmationNumber = (TextView) itemView.findViewById(R.id.id_confirmation_number);
        tvServicer = (TextView) itemView.findViewById(R.id.id_servicer);
        tvRecall = (TextView) itemView.findViewById(R.id.id_recall);
        divider = itemView.findViewById(R.id.id_divider);
        tvExtraLabel = (TextView) itemView.findViewById(R.id.id_extra_label);
        btnAction = (TextView) itemView.findViewById(R.id.id_btn_action);
        tvInfo = (TextView) itemView.findViewById(R.id.id_info);
        tvMessage = (TextView) itemView.findViewById(R.id.id_message);
        btnText = (TextView) itemView.findViewById(R.id.id_text_button);
        vgRatingContainer = (ViewGroup) itemView.findViewById(R.id.id_rating_container);
        llCashOutContainer = (ViewGroup) itemView.findViewById(R.id.id_cash_out_container);

        this.addToCalendarListener = addToCalendarListener;
    }

    @Override
    public void populate(Dispatch dispatch) {
        // Tagging first means any click after binding sees this dispatch rather than the one the
        // recycled view showed before.
        itemView.setTag(dispatch);

        // Sets chip text and colour; populateDeclined later overwrites the text, so it must run
        // after this.
        populateStatuses(dispatch.getStatus());

        tvTitle.setText(dispatch.toString());
        tvLocation.setText(dispatch.getProperty().getAddress().toString());

        Context context = tvConfirmationNumber.getContext();
        tvConfirmationNumber.setText(context.getString(R.string.confirmation_no_prefix, dispatch.getConfirmationNumber()));

        // Only the awaiting-confirmation and OOP paths show these views again, so every other
        // status starts with them hidden.
        tvMessage.setVisibility(View.GONE);
        btnText.setVisibility(View.GONE);

        // Each branch sets the slot rows, servicer, button, divider, extra label and rating
        // container; a status with no case here leaves those views as the previous binding set
        // them.
        switch (dispatch.getStatus()) {
            case CLAIM_REVIEW:
            case SCHEDULING_IN_PROGRESS:
                populateRequested(dispatch);
                break;
            case UPCOMING_APPOINTMENT:
                populateConfirmed(dispatch);
                break;
            case SERVICER_ON_THE_WAY:
                populateEnRoute(dispatch);
                break;
            case AWAITING_ESTIMATE:
            case APPROVALS_REVIEW:
            case SERVICE_RESOLUTION:
            case PROCUREMENT_REVIEW:
            case ORDER_PLACED:
                populateInProgress(dispatch);
                break;
            case AWAITING_CUSTOMER_CONFIRMATION:
                populateAwaitingCustomerConfirmation(dispatch);
                break;
            case OOP_CHARGE_REQUEST_PENDING:
                populateOopChargeRequest(dispatch);
                break;
            case COMPLETED:
                populateCompleted(dispatch);
                break;
            case CANCELED:
                populateCanceled(dispatch);
                break;
            case DECLINED:
                populateDeclined(dispatch);
                break;
        }

        // Runs after the switch so it applies to every status; populateOopExtraStuff may replace
        // the button and message a branch has just set.
        populateRecall(dispatch);
        populateOopExtraStuff(dispatch);
    }

    /**
     * Every call starts from yellow and only swaps the background for the statuses handled below.
     */
    private void populateStatuses(DispatchStatus status) {

        tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_selective_yellow);
        tvStatus.setText(status.resValue);

        // Background colour is chosen by the status
        switch (status) {
            // These statuses keep the yellow background set above.
            case CLAIM_REVIEW:
            case AWAITING_ESTIMATE:
            case OOP_CHARGE_REQUEST_PENDING:
            case PROCUREMENT_REVIEW:
            case ORDER_PLACED:
            case AWAITING_CUSTOMER_CONFIRMATION:
                break;

            case SERVICE_RESOLUTION:
            case COMPLETED:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_green);
                break;

            case CANCELED:
            case DECLINED:
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_red);
                break;

            // Every other status gets dodger blue.
            default:
                // Among the statuses populate handles, this catches SCHEDULING_IN_PROGRESS,
                // UPCOMING_APPOINTMENT, SERVICER_ON_THE_WAY and APPROVALS_REVIEW.
                tvStatus.setBackgroundResource(R.drawable.bg_dispatch_card_status_dodger_blue);
                break;
        }
    }

    /**
     * Unlike the later statuses, shows the preferred slots rather than a single start time, and no
     * servicer.
     */
    private void populateRequested(Dispatch dispatch) {
        populateTimeSlots(dispatch);
        tvServicer.setVisibility(View.GONE);
        hideExtraContent();
    }

    /**
     * Used by branches that show no button, so btnAction is hidden here too; otherwise a recycled
     * card would keep its old button.
     */
    private void hideExtraContent() {
        divider.setVisibility(View.GONE);
        tvExtraLabel.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        vgRatingContainer.setVisibility(View.GONE);
    }


    /**
     * Each row is shown only when its slot is non-null. For example, with slots 1 and 3 set and
     * slot 2 null, rows one and three are visible and row two is gone.
     */
    private void populateTimeSlots(Dispatch dispatch) {
        TimeSlot timeSlot1 = dispatch.getPreferredTimeSlot1();
        TimeSlot timeSlot2 = dispatch.getPreferredTimeSlot2();
        TimeSlot timeSlot3 = dispatch.getPreferredTimeSlot3();

        if (timeSlot1 != null) {
            // The first row's icon is reset because populateStartingDate reuses this row with a
            // calendar icon; rows two and three are never given another icon, so they need no
            // reset.
            tvPreferredTimeSlot.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_preferred_date_1, 0, 0, 0);
            tvPreferredTimeSlot.setText(timeSlot1.getFullDisplayTimes());
            tvPreferredTimeSlot.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot.setVisibility(View.GONE);
        }

        if (timeSlot2 != null) {
            tvPreferredTimeSlot2.setText(timeSlot2.getFullDisplayTimes());
            tvPreferredTimeSlot2.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot2.setVisibility(View.GONE);
        }

        if (timeSlot3 != null) {
            tvPreferredTimeSlot3.setText(timeSlot3.getFullDisplayTimes());
            tvPreferredTimeSlot3.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot3.setVisibility(View.GONE);
        }
    }

    /**
     * populateTimeSlots runs after populateStartingDate and sets all three rows, so on canceled
     * cards the rows end up showing the preferred slots.
     */
    private void populateCanceled(Dispatch dispatch) {
        populateStartingDate(dispatch);
        populateServicer(dispatch);
        populateTimeSlots(dispatch);
        hideExtraContent();
    }

    private void populateDeclined(Dispatch dispatch) {
        // Reuses the canceled layout and then replaces the status text. This relies on running
        // after populateCanceled and, in populate, after populateStatuses.
        populateCanceled(dispatch);
        // that overrides basic canceled case.
        tvStatus.setText(R.string.declined);
    }


    /**
     * Upcoming appointment shows the start time, the servicer and an outlined add-to-calendar
     * button; setupButton tags the button with the dispatch for the calendar listener.
     */
    private void populateConfirmed(Dispatch dispatch) {

        populateStartingDate(dispatch);
        populateServicer(dispatch);

        setButtonToStroke(dispatch, R.string.add_to_calendar, addToCalendarListener);

        divider.setVisibility(View.GONE);
        tvExtraLabel.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        vgRatingContainer.setVisibility(View.GONE);
    }

    /**
     * Puts the scheduled start in the first slot row with a calendar icon, and always hides rows
     * two and three. If the display times are null or empty, all three rows are hidden.
     */
    private void populateStartingDate(Dispatch dispatch) {
        if (!TextUtils.isEmpty(dispatch.getDisplayTimes())) {
            tvPreferredTimeSlot.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar, 0, 0, 0);
            tvPreferredTimeSlot.setText(dispatch.getDisplayTimes());
            tvPreferredTimeSlot.setVisibility(View.VISIBLE);
        } else {
            tvPreferredTimeSlot.setVisibility(View.GONE);
        }
        tvPreferredTimeSlot2.setVisibility(View.GONE);
        tvPreferredTimeSlot3.setVisibility(View.GONE);
    }

    /**
     * Same layout as the confirmed card, but the outlined button uses the listener that also
     * handles taps on the card.
     */
    private void populateEnRoute(Dispatch dispatch) {
        populateStartingDate(dispatch);
        populateServicer(dispatch);

        setButtonToStroke(dispatch, R.string.track_pro, openDispatchListener);

        divider.setVisibility(View.GONE);
        tvExtraLabel.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        vgRatingContainer.setVisibility(View.GONE);
    }

    /**
     * A technician takes precedence over the dispatch's own servicer. Technician with servicer X
     * shows X; a technician without a servicer shows the technician's name; no technician but a
     * dispatch servicer Y shows Y; with neither, the row is hidden.
     */
    private void populateServicer(Dispatch dispatch) {
        if (dispatch.getTechnician() != null) {
            tvServicer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrench_small, 0, 0, 0);

            // Fall back to the technician's own name when no servicer is set
            if (dispatch.getTechnician().getServicer() != null){
                tvServicer.setText(dispatch.getTechnician().getServicer().getName());
            } else {
                tvServicer.setText(dispatch.getTechnician().getName());
            }

            tvServicer.setVisibility(View.VISIBLE);
        } else {
            if (dispatch.getServicer() != null) {
                tvServicer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrench_small, 0, 0, 0);
                tvServicer.setText(dispatch.getServicer().getName());
                tvServicer.setVisibility(View.VISIBLE);
            } else {
                tvServicer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The recall line fills recall_placeholder with the original dispatch's confirmation number;
     * otherwise the line is hidden.
     */
    private void populateRecall(Dispatch dispatch) {
        if (DispatchUtils.isDispatchRecall(dispatch)) {
            tvRecall.setText(tvRecall.getContext().getString(R.string.recall_placeholder,
                    dispatch.getOriginalDispatch().getConfirmationNumber()));
            tvRecall.setVisibility(View.VISIBLE);
        } else {
            tvRecall.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by both button styles. The dispatch goes into the button's tag because one listener
     * instance serves every card. setTypeface runs after setTextAppearance so it replaces any
     * typeface the style applied. The button is always left visible.
     */
    private void setupButton(Dispatch dispatch, int background, int textAppearance, int text, View.OnClickListener clickListener) {
        btnAction.setTag(dispatch);
        btnAction.setBackgroundResource(background);
        btnAction.setTextAppearance(btnAction.getContext(), textAppearance);
        btnAction.setText(text);
        btnAction.setOnClickListener(clickListener);
        btnAction.setTypeface(Typeface.DEFAULT);
        btnAction.setVisibility(View.VISIBLE);
    }

    /**
     * Outlined style, used for the calendar and tracking buttons.
     */
    private void setButtonToStroke(Dispatch dispatch, int text, View.OnClickListener clickListener) {
        setupButton(dispatch, R.drawable.selector_rounded_stroke_outer_space, R.style.DefaultButton_StrokeOuterSpace, text, clickListener);
    }

    /**
     * Filled dark style, used for the service-complete question and OOP charge requests.
     */
    private void setButtonToDark(Dispatch dispatch, int text, View.OnClickListener clickListener) {
        setupButton(dispatch, R.drawable.selector_rounded_dark, R.style.DefaultButton_Dark, text, clickListener);
    }

    /**
     * Covers the five in-progress statuses: start time and servicer, with no button or extras.
     */
    private void populateInProgress(Dispatch dispatch) {
        populateStartingDate(dispatch);
        populateServicer(dispatch);
        hideExtraContent();
    }

    /**
     * The customer acceptance decides one of three outcomes. None yet or PENDING shows the dark
     * question button and a centred message. NO hides the button and shows a start-aligned
     * message, the text button and the divider. Any other acceptance status hides the button and
     * the message, leaving only the start time and servicer.
     */
    private void populateAwaitingCustomerConfirmation(Dispatch dispatch) {

        populateStartingDate(dispatch);
        populateServicer(dispatch);

        divider.setVisibility(View.GONE);
        tvExtraLabel.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        vgRatingContainer.setVisibility(View.GONE);

        CustomerAcceptance customerAcceptance = dispatch.getCustomerAcceptance();

        if (customerAcceptance != null && customerAcceptance.getStatus() != CustomerAcceptanceStatus.PENDING) {
            if (customerAcceptance.getStatus() == CustomerAcceptanceStatus.NO) {
                btnAction.setVisibility(View.GONE);

                // Gravity and padding are set explicitly because other branches centre tvMessage
                // on recycled cards.
                tvMessage.setGravity(Gravity.START);
                tvMessage.setPadding(0, 0, 0, 0);
                tvMessage.setText(R.string.customer_approval_not_completed_message);
                tvMessage.setVisibility(View.VISIBLE);

                // The text button carries the dispatch in its tag, as btnAction does, for the
                // shared acceptance listener.
                btnText.setTag(dispatch);
                btnText.setOnClickListener(openCustomerAcceptanceListener);
                btnText.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                btnAction.setVisibility(View.GONE);
                tvMessage.setVisibility(View.GONE);
            }
        } else {
            setButtonToDark(dispatch, R.string.is_this_service_complete, openCustomerAcceptanceListener);
            tvMessage.setText(R.string.customer_approval_message);
            tvMessage.setGravity(Gravity.CENTER);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows start time, servicer, a dark button for the OOP request and a centred pending message;
     * populateOopExtraStuff may later set the same button and message again.
     */
    private void populateOopChargeRequest(Dispatch dispatch) {

        populateStartingDate(dispatch);
        populateServicer(dispatch);

        setButtonToDark(dispatch, R.string.ds_oop_charge_request, openOopChargeRequestListener);
        btnAction.setVisibility(View.VISIBLE);
        divider.setVisibility(View.GONE);
        tvExtraLabel.setVisibility(View.GONE);
        vgRatingContainer.setVisibility(View.GONE);

        tvMessage.setText(R.string.ds_oop_charge_request_pending_message);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setGravity(Gravity.CENTER);
    }

    /**
     * The cash-out container is toggled for every status. With an additional OOP charge request,
     * the button and message are overwritten whatever the branch did; for example, a COMPLETED
     * card, whose branch hid btnAction, ends up showing the dark OOP button.
     */
    private void populateOopExtraStuff(Dispatch dispatch) {

        if (dispatch.isCashOutOption()) {
            llCashOutContainer.setVisibility(View.VISIBLE);
        } else {
            llCashOutContainer.setVisibility(View.GONE);
        }

        if (dispatch.getHasAdditionalOOPChargeRequest()) {
            setButtonToDark(dispatch, R.string.ds_oop_charge_request, openOopChargeRequestListener);
            btnAction.setVisibility(View.VISIBLE);

            tvMessage.setText(R.string.ds_oop_charge_request_pending_message);
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Called only from populateCompleted. A zero total hides the label; a non-zero total is
     * formatted by StringUtil.formatDollarValue and inserted into total_dollars. The calculator
     * icon is set in both cases.
     */
    private void populateTotalCost(Dispatch dispatch) {
        tvExtraLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calculator, 0, 0, 0);

        if (dispatch.getCustomerTotal() != 0) {
            String formatDollars = StringUtil.formatDollarValue(dispatch.getCustomerTotal());
            String text = itemView.getContext().getString(R.string.total_dollars, formatDollars);
            tvExtraLabel.setText(text);
            tvExtraLabel.setVisibility(View.VISIBLE);
        } else {
            tvExtraLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows start time, servicer and total, hides the button, and always shows the rating
     * container with one of two layouts.
     */
    private void populateCompleted(Dispatch dispatch) {
        populateStartingDate(dispatch);
        populateServicer(dispatch);
        populateTotalCost(dispatch);

        divider.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);

        // A rating of, say, 4 is shown read-only on the small bar, and the container's click
        // listener is cleared. A null or zero rating shows the prompt and the large interactive
        // bar, with the dispatch in its tag for rateDispatchListener.
        if (dispatch.getSubscriberRating() != null && dispatch.getSubscriberRating() > 0) {
            vgRatingContainer.findViewById(R.id.id_rating_message).setVisibility(View.GONE);
            vgRatingContainer.findViewById(R.id.id_rating_bar).setVisibility(View.GONE);
            vgRatingContainer.setOnClickListener(null);

            RatingBar smallRatingBar = (RatingBar) vgRatingContainer.findViewById(R.id.id_small_rating_bar);
            smallRatingBar.setRating(dispatch.getSubscriberRating());
            smallRatingBar.setVisibility(View.VISIBLE);
        } else {
            vgRatingContainer.findViewById(R.id.id_rating_message).setVisibility(View.VISIBLE);
            RatingBar largeRatingBar = vgRatingContainer.findViewById(R.id.id_rating_bar);
            largeRatingBar.setVisibility(View.VISIBLE);
            // Unrated, so no stars, whatever a user left on the bar for the card bound before.
            largeRatingBar.setRating(0);
            largeRatingBar.setOnRatingBarChangeListener(rateDispatchListener);
            largeRatingBar.setTag(dispatch);

            RatingBar smallRatingBar = vgRatingContainer.findViewById(R.id.id_small_rating_bar);
            smallRatingBar.setVisibility(View.GONE);
        }
        vgRatingContainer.setVisibility(View.VISIBLE);
    }
}
