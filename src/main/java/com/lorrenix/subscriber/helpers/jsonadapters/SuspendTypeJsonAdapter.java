/*
 * Moshi adapter writing a SuspensionType to JSON as its rawValue string and reading strings back
 * through SuspensionType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.SuspensionType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class SuspendTypeJsonAdapter {
    @ToJson String serialize(SuspensionType type) {
        return type.rawValue;
    }

    @FromJson SuspensionType deserialize(String str) {
        return SuspensionType.getTypeByRawValue(str);
    }
}
