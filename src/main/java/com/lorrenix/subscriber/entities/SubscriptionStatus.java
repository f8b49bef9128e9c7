/*
 * Lists the states a subscription can be in, each paired with the raw string used when it is
 * written to and read from a parcel, with UNKNOWN as the catch-all fallback.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum SubscriptionStatus {

    PENDING("pending"),

    WAITING("waiting"),

    ACTIVE("active"),

    INACTIVE("inactive"),

    UPGRADED("upgraded"),

    CANCELLED("cancelled"),

    TRANSFERRED("transferred"),

    UNKNOWN("");

    public final String rawValue;

    private SubscriptionStatus(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Null, empty and unmatched strings all resolve to UNKNOWN, so this never returns null;
     * matching is exact and case-sensitive.
     */
    public static SubscriptionStatus getStatusByRawValue(String rawValue) {
        if(TextUtils.isEmpty(rawValue)) {
            return UNKNOWN;
        }

        for(SubscriptionStatus status : values()) {
            if(status.rawValue.equals(rawValue)) {
                return status;
            }
        }

        return UNKNOWN;
    }

}
