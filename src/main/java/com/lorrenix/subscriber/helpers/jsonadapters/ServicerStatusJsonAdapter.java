/*
 * Moshi adapter writing a ServicerStatus to JSON as its rawValue string and reading strings back
 * through ServicerStatus.getStatusByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.ServicerStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ServicerStatusJsonAdapter {
    @ToJson String serialize(ServicerStatus type) {
        return type.rawValue;
    }

    @FromJson ServicerStatus deserialize(String str) {
        return ServicerStatus.getStatusByRawValue(str);
    }
}
