/*
 * Maps servicer job status strings to constants and groups some of them for recall checks.
 * getStatusByRawValue matches exactly and case-sensitively, returning UNKNOWN for null, empty or
 * unrecognised input; isRecallCandidate then answers from the constant alone.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum ServicerStatus {
    UPCOMING_APPOINTMENT("servicer_upcoming_appointment"),
    ON_THE_WAY("servicer_on_the_way"),
    ESTIMATE_NEEDED("servicer_estimate_needed"),
    APPROVALS_REVIEW("servicer_approvals_review"),
    MORE_INFO_NEEDED("servicer_more_info_needed"),
    AWAITING_COMPLETION_CONFIRMATION("servicer_awaiting_completion_confirmation"),
    WORK_COMPLETED("servicer_work_completed"),
    /**
     * These two raw values have no "servicer_" prefix, so input must be "canceled" rather than
     * "servicer_canceled" to match.
     */
    CANCELLATION_REVIEW("cancellation_review"),
    CANCELED("canceled"),
    PAYMENT_REVIEW("servicer_payment_review"),
    PAYMENT_PENDING("servicer_payment_pending"),
    PENDING_WITHDRAWAL("servicer_pending_withdrawal"),
    PAID("servicer_paid"),
    NOT_ASSIGNED("servicer_not_assigned"),
    UNKNOWN("");

    public final String rawValue;

    ServicerStatus(final String rawValue) {
        this.rawValue = rawValue;
    }

    public static ServicerStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (ServicerStatus t : values()) {
                if (t.rawValue.equals(rawValue)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * True only for WORK_COMPLETED and the payment states PAYMENT_REVIEW, PAYMENT_PENDING,
     * PENDING_WITHDRAWAL and PAID; every other state, including CANCELED and UNKNOWN, gives false.
     */
    public boolean isRecallCandidate() {
        switch (this) {
            case WORK_COMPLETED:
            case PAYMENT_REVIEW:
            case PAYMENT_PENDING:
            case PENDING_WITHDRAWAL:
            case PAID: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
