/*
 * Maps professional type strings such as "settlement_agent" to constants. getTypeByRawValue needs
 * an exact, case-sensitive match and falls back to UNKNOWN for null, empty or unrecognised input,
 * so "Settlement_Agent" yields UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum RealEstateProType {
    TRANSACTION_COORDINATOR("transaction_coordinator"),
    SETTLEMENT_AGENT("settlement_agent"),
    REAL_ESTATE_AGENT("real_estate_agent"),
    UNKNOWN("");

    public final String rawValue;

    RealEstateProType(final String rawValue) {
        this.rawValue = rawValue;
    }

    public static RealEstateProType getTypeByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (RealEstateProType t : values()) {
                if (t.rawValue.equals(rawValue)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
