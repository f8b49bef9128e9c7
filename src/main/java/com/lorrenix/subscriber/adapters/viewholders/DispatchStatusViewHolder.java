/*
 * Renders one step of a dispatch's status timeline in a list row: a step title, expandable details
 * and warning, timestamps, a status icon, a connecting line and an optional action button.
 * populate calls private fillers in a fixed order, so the newest log item's server texts overwrite
 * the defaults taken from status resources. The dispatch and the three click listeners are fixed
 * per holder. The item data changes on each bind, and most views are set again every time because
 * RecyclerView reuses holders. One AnimatorSet, built at construction, scales and fades the back
 * image for the current step.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchLogItem;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.DispatchStatusWrapper;
import com.lorrenix.subscriber.entities.Estimate;
import com.lorrenix.subscriber.utils.CalendarUtils;

import java.util.Calendar;

/**
 * Expects the item layout to contain every id looked up in initViews; a missing button id makes
 * the click-listener setup fail with a null view.
 */
public class DispatchStatusViewHolder extends CustomViewHolder<DispatchStatusWrapper> {

    private ImageView ivBack;
    private ImageView ivFront;
    private TextView tvStep;
    private TextView tvTime;
    private TextView btnMore;
    private TextView tvMoreText;
    private TextView tvWarningText;
    private TextView btnAdditionalAction;
    private View line;
    /**
     * The same dispatch serves every row; it supplies the display times and the estimate decision,
     * not per-step data.
     */
    private final Dispatch dispatch;
    private final View.OnClickListener onAddToCalendarListener;
    private final View.OnClickListener onOopRequestListener;
    private final View.OnClickListener onTrackProListener;
    /**
     * Built once and reused on every bind; it targets only ivBack and repeats indefinitely once
     * started.
     */
    private final AnimatorSet animatorSet;

    public DispatchStatusViewHolder(View itemView,
                                    Dispatch dispatch,
                                    View.OnClickListener onAddToCalendarListener,
                                    View.OnClickListener onTrackProListener,
                                    View.OnClickListener onOopRequestListener) {
        super(itemView);
        this.dispatch = dispatch;
        this.onAddToCalendarListener = onAddToCalendarListener;
        this.onTrackProListener = onTrackProListener;
        this.onOopRequestListener = onOopRequestListener;
        // getAnimatorSet reads ivBack, so initViews must run before it.
        initViews(itemView);
        animatorSet = getAnimatorSet();
    }

    private void initViews(View v) {
        ivBack = v.findViewById(R.id.ids_iv_activity_back);
        ivFront = v.findViewById(R.id.ids_iv_activity_front);
        tvStep = v.findViewById(R.id.ids_step_title);
        tvTime = v.findViewById(R.id.ids_timestamp);
        btnMore = v.findViewById(R.id.ids_btn_more);
        tvMoreText = v.findViewById(R.id.ids_more_text);
        tvWarningText = v.findViewById(R.id.ids_warning_text);
        btnAdditionalAction = v.findViewById(R.id.ids_btn_additional_action);
        line = v.findViewById(R.id.ids_line);
        // Toggles the details section and flips the label between more and less; the warning opens
        // with it only when it has text, so an empty warning never takes space.
        btnMore.setOnClickListener(b -> {
            if (tvMoreText.getVisibility() == View.VISIBLE) {
                tvMoreText.setVisibility(View.GONE);
                tvWarningText.setVisibility(View.GONE);
                btnMore.setText(R.string.more_details);
            } else {
                tvMoreText.setVisibility(View.VISIBLE);
                if (tvWarningText.getText().length() > 0) {
                    tvWarningText.setVisibility(View.VISIBLE);
                }
                btnMore.setText(R.string.less_details);
            }
        });
    }

    /**
     * overrideWithServerTexts runs last so a log item's title, description and warning replace the
     * resource texts; populateMoreText clears the warning before that override can refill it.
     */
    @Override
    public void populate(DispatchStatusWrapper wrapper) {
        populateStep(wrapper);
        populateMoreText(wrapper);
        populateTime(wrapper);
        populateImageElements(wrapper);
        populateAdditionalButton(wrapper);
        overrideWithServerTexts(wrapper);
    }

    private void populateStep(@NonNull DispatchStatusWrapper wrapper) {
        // Upcoming appointments append the dispatch's display times directly to the step text,
        // with no separator; when they are null, the plain step text stays.
        if (wrapper.getStatus() == DispatchStatus.UPCOMING_APPOINTMENT) {
            String stepText = tvStep.getContext().getString(wrapper.getStatus().resActivityStep);
            if (dispatch.getDisplayTimes() != null) {
                stepText = stepText.concat(dispatch.getDisplayTimes());
            }
            tvStep.setText(stepText);
        } else {
            tvStep.setText(wrapper.getStatus().resActivityStep);
            Estimate estimate = dispatch.getEstimate();

            // Only a resolution step with a non-empty estimate decision gets the decision in
            // parentheses, e.g. decision X turns the title into "title (X)".
            if (wrapper.getStatus() == DispatchStatus.SERVICE_RESOLUTION
                    && estimate != null
                    && estimate.getEstimateDecision() != null
                    && !TextUtils.isEmpty(estimate.getEstimateDecision().getDecisionOption())) {
                tvStep.append(" (");
                tvStep.append(estimate.getEstimateDecision().getDecisionOption());
                tvStep.append(")");
            }
        }
        tvStep.setTextColor(wrapper.hasHappened() ? ContextCompat.getColor(tvStep.getContext(), R.color.outer_space)
                : ContextCompat.getColor(tvStep.getContext(), R.color.cadet_blue));

        // Medium weight marks the current step; ResourcesCompat.getFont loads the font resource
        // synchronously.
        Typeface typeface = ResourcesCompat.getFont(tvStep.getContext(), wrapper.isCurrent() ? R.font.roboto_medium : R.font.roboto_regular);
        tvStep.setTypeface(typeface);
    }

    private void populateMoreText(@NonNull DispatchStatusWrapper wrapper) {
        // Only a log item's warning fills this, so a holder bound again drops the previous step's.
        tvWarningText.setText("");
        // A zero resource id means the status has no details text, so the details view is hidden;
        // when an id exists, visibility is left as the toggle or an earlier bind set it.
        if (wrapper.getStatus().resMoreDetails == 0) {
            tvMoreText.setVisibility(View.GONE);
        } else {
            tvMoreText.setText(wrapper.getStatus().resMoreDetails);
        }
        // The more button appears only for steps that have happened and are neither terminal nor
        // awaiting confirmation.
        btnMore.setVisibility(shouldShowMore(wrapper) ? View.VISIBLE : View.GONE);
    }

    private void overrideWithServerTexts(@NonNull DispatchStatusWrapper wrapper) {
        // Only the newest log item, the last in the list, is used; each field overrides only when
        // non-empty, so blank server values keep the resource texts.
        if (!wrapper.getItems().isEmpty()) {
            DispatchLogItem logItem = wrapper.getItems().get(wrapper.getItems().size() - 1);
            String title = logItem.getTitle();
            String description = logItem.getDescription();
            String warningMessage = logItem.getWarningMessage();

            if (!TextUtils.isEmpty(title)) {
                tvStep.setText(title);
            }
            if (!TextUtils.isEmpty(description)) {
                // Turns the literal two-character sequence backslash-n from the server into real
                // line breaks, so "a\nb" as sent shows as two lines.
                tvMoreText.setText(description.replace("\\n", "\n"));
            }
            if (!TextUtils.isEmpty(warningMessage)) {
                // Setting the text does not make the warning visible; the more toggle shows it on
                // expand.
                tvWarningText.setText(warningMessage);
            }
        }
    }

    private void populateTime(@NonNull DispatchStatusWrapper wrapper) {
        // Cleared first because a reused holder still shows the previous step's times.
        tvTime.setText("");
        int size = wrapper.getItems().size();
        // Each log item's creation time is formatted and appended on its own line. Null parses are
        // skipped, and so is any formatted time already contained in the text, so two items that
        // format the same give one line.
        for (int i = 0; i < size; i++) {
            Calendar calendar = CalendarUtils.parcelableTimestampToCalendar(wrapper.getItems().get(i).getCreatedAt());
            if (calendar != null) {
                String timeFormatted = CalendarUtils.getTimeFormatted(calendar);
                if (!tvTime.getText().toString().contains(timeFormatted)) {
                    // The newline goes only between entries, never before the first.
                    if (!TextUtils.isEmpty(tvTime.getText().toString())) {
                        tvTime.append("\n");
                    }
                    tvTime.append(timeFormatted);
                }
            }
        }
    }

    private void populateImageElements(@NonNull DispatchStatusWrapper wrapper) {
        // The line color follows the step's passed state; INVISIBLE rather than GONE keeps the
        // row's layout space when the line is hidden.
        line.setBackgroundColor(ContextCompat.getColor(line.getContext(), getPassedColor(wrapper)));
        line.setVisibility(shouldShowLine(wrapper) ? View.VISIBLE : View.INVISIBLE);

        int icon = getIcon(wrapper);
        // Only the two current-step icons are split into front and back drawables; the back one is
        // shown and animated by the shared set.
        if (icon == R.drawable.ic_current_activity || icon == R.drawable.ic_current_additional_activity) {
            ivBack.setVisibility(View.VISIBLE);
            if (icon == R.drawable.ic_current_activity) {
                ivFront.setImageDrawable(ContextCompat.getDrawable(ivFront.getContext(), R.drawable.ic_current_activity_front));
                ivBack.setImageDrawable(ContextCompat.getDrawable(ivBack.getContext(), R.drawable.ic_current_activity_back));
            } else {
                ivFront.setImageDrawable(ContextCompat.getDrawable(ivFront.getContext(), R.drawable.ic_current_additional_activity_front));
                ivBack.setImageDrawable(ContextCompat.getDrawable(ivBack.getContext(), R.drawable.ic_current_additional_activity_back));
            }
            // The animation is started only here; other steps hide ivBack instead.
            animatorSet.start();
        } else {
            ivBack.setVisibility(View.GONE);
            ivFront.setImageDrawable(ContextCompat.getDrawable(ivBack.getContext(), getIcon(wrapper)));
        }
    }

    /**
     * Completed, canceled and declined steps end the timeline, so they draw no connecting line.
     */
    private boolean shouldShowLine(@NonNull DispatchStatusWrapper wrapper) {
        return wrapper.getStatus() != DispatchStatus.COMPLETED
                && wrapper.getStatus() != DispatchStatus.CANCELED
                && wrapper.getStatus() != DispatchStatus.DECLINED;
    }

    /**
     * Scales the back image from its current scale to 1.2 while fading alpha from 1 to 0, both
     * over 1200 ms and repeating forever; equal durations keep the two effects in step.
     */
    private AnimatorSet getAnimatorSet() {
        ObjectAnimator scaleOAnimator = ObjectAnimator.ofPropertyValuesHolder(
                ivBack,
                PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 1.2f),
                PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 1.2f)
        );
        scaleOAnimator.setDuration(1200);
        scaleOAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator alphaOAnimator = ObjectAnimator.ofPropertyValuesHolder(
                ivBack,
                PropertyValuesHolder.ofFloat(ImageView.ALPHA, 1f, 0f)
        );
        alphaOAnimator.setDuration(1200);
        alphaOAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleOAnimator, alphaOAnimator);

        return animatorSet;
    }

    /**
     * The button is hidden first, then shown for at most one status, and only on the current step.
     * Each status sets its own text and listener, replacing any left from an earlier bind.
     */
    private void populateAdditionalButton(@NonNull DispatchStatusWrapper wrapper) {
        if (wrapper.isCurrent()) {
            btnAdditionalAction.setVisibility(View.GONE);
            if (wrapper.getStatus() == DispatchStatus.UPCOMING_APPOINTMENT) {
                btnAdditionalAction.setText(R.string.add_to_calendar);
                btnAdditionalAction.setVisibility(View.VISIBLE);
                btnAdditionalAction.setOnClickListener(onAddToCalendarListener);
            }
            if (wrapper.getStatus() == DispatchStatus.OOP_CHARGE_REQUEST_PENDING) {
                btnAdditionalAction.setText(R.string.ds_oop_charge_view_request);
                btnAdditionalAction.setVisibility(View.VISIBLE);
                btnAdditionalAction.setOnClickListener(onOopRequestListener);
            }
            if (wrapper.getStatus() == DispatchStatus.SERVICER_ON_THE_WAY) {
                btnAdditionalAction.setText(R.string.track_on_map);
                btnAdditionalAction.setVisibility(View.VISIBLE);
                btnAdditionalAction.setOnClickListener(onTrackProListener);
            }
        } else {
            btnAdditionalAction.setVisibility(View.GONE);
        }
    }

    /**
     * Terminal and awaiting-confirmation steps never offer details; other steps offer them once
     * they have happened.
     */
    private boolean shouldShowMore(@NonNull DispatchStatusWrapper wrapper) {
        if (wrapper.getStatus() == DispatchStatus.AWAITING_CUSTOMER_CONFIRMATION
                || wrapper.getStatus() == DispatchStatus.COMPLETED
                || wrapper.getStatus() == DispatchStatus.CANCELED
                || wrapper.getStatus() == DispatchStatus.DECLINED) {
            return false;
        } else {
            return wrapper.hasHappened();
        }
    }

    /**
     * Being current takes precedence over having happened; steps that are neither get the skipped
     * icon.
     */
    private int getIcon(@NonNull DispatchStatusWrapper wrapper) {
        if (wrapper.isCurrent()) {
            // ACTIVITY IS CURRENTLY ON
            return getCurrentIcon(wrapper);

        } else if (wrapper.hasHappened()) {
            // ACTIVITY HAS HAPPENED ALREADY
            switch (wrapper.getStatus()) {
                // The listed statuses use the additional-activity style; any status not listed
                // falls to the default past icon.
                case ORDER_PLACED:
                case AWAITING_ESTIMATE:
                case SERVICE_RESOLUTION:
                case AWAITING_CUSTOMER_CONFIRMATION:
                case SERVICER_ON_THE_WAY:
                case OOP_CHARGE_REQUEST_PENDING:
                case PROCUREMENT_REVIEW:
                    return R.drawable.ic_past_additional_activity;
                case COMPLETED:
                    return R.drawable.ic_completed_activity;
                case CANCELED:
                case DECLINED:
                    return R.drawable.ic_cancelled_activity;
                default:
                    return R.drawable.ic_past_activity;
            }
        } else {
            // ACTIVITY HAS NOT HAPPENED YET
            return R.drawable.ic_skipped_activity;
        }
    }

    /**
     * Mirrors the past-step mapping with current variants; the completed and cancelled icons are
     * shared, and only the two current variants trigger the animation in populateImageElements.
     */
    private int getCurrentIcon(@NonNull DispatchStatusWrapper wrapper) {
        switch (wrapper.getStatus()) {
            case ORDER_PLACED:
            case AWAITING_ESTIMATE:
            case SERVICE_RESOLUTION:
            case AWAITING_CUSTOMER_CONFIRMATION:
            case SERVICER_ON_THE_WAY:
            case OOP_CHARGE_REQUEST_PENDING:
            case PROCUREMENT_REVIEW:
                return R.drawable.ic_current_additional_activity;
            case COMPLETED:
                return R.drawable.ic_completed_activity;
            case CANCELED:
            case DECLINED:
                return R.drawable.ic_cancelled_activity;
            default:
                return R.drawable.ic_current_activity;
        }
    }

    /**
     * Steps that have happened are colored by kind: orange for the listed statuses, red for
     * canceled or declined, dodger_blue otherwise. Steps that have not happened get platinum, and
     * isCurrent is not consulted.
     */
    private int getPassedColor(@NonNull DispatchStatusWrapper wrapper) {
        if (wrapper.hasHappened()) {
            switch (wrapper.getStatus()) {
                case ORDER_PLACED:
                case AWAITING_ESTIMATE:
                case SERVICE_RESOLUTION:
                case AWAITING_CUSTOMER_CONFIRMATION:
                case SERVICER_ON_THE_WAY:
                case OOP_CHARGE_REQUEST_PENDING:
                case PROCUREMENT_REVIEW:
                    return R.color.orange;
                case CANCELED:
                case DECLINED:
                    return R.color.red;
                default:
                    return R.color.dodger_blue;
            }
        }
        return R.color.platinum;
    }
}
