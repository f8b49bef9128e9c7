/*
 * Maps reply channel strings (email, sms, call) to constants; getTypeByRawValue returns UNKNOWN
 * for null, empty or unmatched input and does not ignore case, so "SMS" gives UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum ReplyType {
    EMAIL("email"),
    SMS("sms"),
    CALL("call"),
    UNKNOWN("");

    public final String rawValue;

    ReplyType(final String rawValue) {
        this.rawValue = rawValue;
    }

    public static ReplyType getTypeByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (ReplyType t : values()) {
                if (t.rawValue.equals(rawValue)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
