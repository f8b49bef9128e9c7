/*
 * Maps payment method strings from data to constants. getMethodByRawValue returns UNKNOWN for
 * null, empty or unmatched input and matches case-sensitively, so "INVOICE" gives UNKNOWN while
 * "invoice" gives INVOICE.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum PaymentMethod {
    CREDIT_CARD("credit_card"),
    INVOICE("invoice"),
    COUPON("coupon"),
    FREE("free"),
    UNKNOWN("");

    public final String rawValue;

    PaymentMethod(final String rawValue) {
        this.rawValue = rawValue;
    }

    public static PaymentMethod getMethodByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (PaymentMethod t : values()) {
                if (t.rawValue.equals(rawValue)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
