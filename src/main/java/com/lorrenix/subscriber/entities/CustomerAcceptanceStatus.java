package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

/**
 * The subscriber's answer to "is this service complete?". EXPIRED means the time to answer ran
 * out.
 */
public enum CustomerAcceptanceStatus {
    YES("yes"),
    NO("no"),
    PENDING("pending"),
    EXPIRED("expired"),
    UNKNOWN("");

    public final String rawValue;

    CustomerAcceptanceStatus(final String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Null, empty or unrecognised values give UNKNOWN. The match is exact and case-sensitive.
     */
    public static CustomerAcceptanceStatus getStatusByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (CustomerAcceptanceStatus t : values()) {
                if (t.rawValue.equals(rawValue)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
