/*
 * Maps report type strings to constants. Unlike the other lookups in this package,
 * getTypeByRawValue lowercases the input with Locale.ROOT before comparing, so "Appliance" and
 * "APPLIANCE" both yield APPLIANCE; null, empty or unmatched input yields UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

import java.util.Locale;

public enum ReportType {
    APPLIANCE("appliance"),
    SYSTEM("system"),
    CONCIERGE("concierge"),
    MAINTENANCE("maintenance"),
    UNKNOWN("");

    public final String rawValue;

    ReportType(final String rawValue) {
        this.rawValue = rawValue;
    }

    public static ReportType getTypeByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (ReportType t : values()) {
                if (t.rawValue.equals(rawValue.toLowerCase(Locale.ROOT))) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
