/*
 * Maps payment status strings to constants; getStatusByRawValue compares exactly, case included,
 * and returns UNKNOWN for null, empty or unmatched input, so "Paid" gives UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum PaymentStatus {
    PAID("paid"),
    PENDING("pending"),
    FAILED("failed"),
    UNKNOWN("");

    public final String rawValue;

    PaymentStatus(final String rawValue) {
        this.rawValue = rawValue;
    }

    public static PaymentStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (PaymentStatus t : values()) {
                if (t.rawValue.equals(rawValue)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
