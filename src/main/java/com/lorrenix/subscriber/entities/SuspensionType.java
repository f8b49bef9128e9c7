/*
 * Lists how a subscription was suspended, with raw strings for parceling and UNKNOWN for anything
 * that cannot be matched.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum SuspensionType {

    AUTOMATICALLY("Automatically"),
    MANUALLY("Manually"),
    UNKNOWN("");

    public final String rawValue;

    private SuspensionType(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Returns UNKNOWN for null, empty or unmatched input; the comparison is case-sensitive, so the
     * lowercase "manually" also gives UNKNOWN.
     */
    public static SuspensionType getTypeByRawValue(String rawValue) {
        if(TextUtils.isEmpty(rawValue)) {
            return UNKNOWN;
        }

        for(SuspensionType type : values()) {
            if(type.rawValue.equals(rawValue)) {
                return type;
            }
        }

        return UNKNOWN;
    }

}
