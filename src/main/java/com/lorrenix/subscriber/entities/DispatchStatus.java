/*
 * Maps each raw status string from the server onto a fixed set of dispatch statuses, each of which
 * carries four Android string resource ids: a label, an activity-step text, a message and details.
 * getStatusByRawValue is the only lookup from wire text to constant. It returns UNKNOWN for null,
 * empty or unmatched input, so callers always get a non-null status.
 * AWAITING_CUSTOMER_CONFIRMATION, COMPLETED, CANCELED, DECLINED and UNKNOWN pass 0 for message and
 * details. Android never issues 0 as a resource id, so callers must treat 0 as "no text" rather
 * than resolve it.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

import com.lorrenix.subscriber.R;

public enum DispatchStatus {

    CLAIM_REVIEW("claim_review",
            R.string.ds_claim_review,
            R.string.ds_claim_review_activity_step,
            R.string.ds_claim_review_message,
            R.string.ds_claim_review_details),
    SCHEDULING_IN_PROGRESS("scheduling_in_progress",
            R.string.ds_scheduling_in_progress,
            R.string.ds_scheduling_in_progress_activity_step,
            R.string.ds_scheduling_in_progress_message,
            R.string.ds_scheduling_in_progress_details),
    UPCOMING_APPOINTMENT("upcoming_appointment",
            R.string.ds_upcoming_appointment,
            R.string.ds_upcoming_appointment_activity_step,
            R.string.ds_upcoming_appointment_message,
            R.string.ds_upcoming_appointment_details),
    SERVICER_ON_THE_WAY("servicer_on_the_way",
            R.string.ds_servicer_on_the_way,
            R.string.ds_servicer_on_the_way_activity_step,
            R.string.ds_servicer_on_the_way_message,
            R.string.ds_servicer_on_the_way_details),
    AWAITING_ESTIMATE("awaiting_estimate",
            R.string.ds_awaiting_estimate,
            R.string.ds_awaiting_estimate_activity_step,
            R.string.ds_awaiting_estimate_message,
            R.string.ds_awaiting_estimate_details),
    APPROVALS_REVIEW("approvals_review",
            R.string.ds_approvals_review,
            R.string.ds_approvals_review_activity_step,
            R.string.ds_approvals_review_message,
            R.string.ds_approvals_review_details),
    OOP_CHARGE_REQUEST_PENDING("oop_charge_request_pending",
            R.string.ds_oop_charge_request_pending,
            R.string.ds_oop_charge_request_pending_activity_step,
            R.string.ds_oop_charge_request_pending_message,
            R.string.ds_oop_charge_request_pending_details),
    PROCUREMENT_REVIEW("procurement_review",
            R.string.ds_procurement_review,
            R.string.ds_procurement_review_step,
            R.string.ds_procurement_review_message,
            R.string.ds_procurement_review_details),
    ORDER_PLACED("order_placed",
            R.string.ds_order_placed,
            R.string.ds_order_placed_review_step,
            R.string.ds_order_placed_message,
            R.string.ds_order_placed_details),
    SERVICE_RESOLUTION("service_resolution",
            R.string.ds_service_resolution,
            R.string.ds_service_resolution_activity_step,
            R.string.ds_service_resolution_message,
            R.string.ds_service_resolution_details),
    AWAITING_CUSTOMER_CONFIRMATION("awaiting_customer_confirmation",
            R.string.ds_awaiting_customer_confirmation,
            R.string.ds_awaiting_customer_confirmation_activity_step, 0, 0),
    COMPLETED("completed", R.string.ds_completed, R.string.ds_completed_activity_step, 0, 0),
    /**
     * The raw value is spelled "cancelled" while the constant is CANCELED; the lookup matches the
     * raw value exactly, so only the double-l spelling maps here.
     */
    CANCELED("cancelled", R.string.ds_canceled, R.string.ds_canceled_activity_step, 0, 0),
    DECLINED("declined", R.string.ds_declined, R.string.ds_declined_activity_step, 0, 0),
    /**
     * The loop never matches this empty raw value, because empty input is rejected before it runs.
     * UNKNOWN is therefore reached only as the fallback, and it reuses ds_unknown for both its
     * label and its activity step.
     */
    UNKNOWN("", R.string.ds_unknown, R.string.ds_unknown, 0, 0);


    /**
     * Exact, case-sensitive wire string used by getStatusByRawValue.
     */
    public final String rawValue;
    public final int resValue;
    public final int resActivityStep;
    public final int resMessage;
    public final int resMoreDetails;

    DispatchStatus(String rawValue,
                   int resValue,
                   int resActivityStep,
                   int resMessage,
                   int resMoreDetails) {
        this.rawValue = rawValue;
        this.resValue = resValue;
        this.resActivityStep = resActivityStep;
        this.resMessage = resMessage;
        this.resMoreDetails = resMoreDetails;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose rawValue equals the
     * input. For example, "order_placed" gives ORDER_PLACED, while "Order_Placed" or null gives
     * UNKNOWN.
     */
    public static DispatchStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (DispatchStatus status : values()) {
                if (status.rawValue.equals(rawValue)) {
                    return status;
                }
            }
        }
        return UNKNOWN;
    }
}
