/*
 * Moshi adapter writing a ReplyType to JSON as its rawValue string and reading strings back
 * through ReplyType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.ReplyType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ReplyTypeJsonAdapter {
    @ToJson String serialize(ReplyType type) {
        return type.rawValue;
    }

    @FromJson ReplyType deserialize(String str) {
        return ReplyType.getTypeByRawValue(str);
    }
}
