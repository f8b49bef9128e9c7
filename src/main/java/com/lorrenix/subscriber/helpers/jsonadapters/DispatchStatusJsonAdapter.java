/*
 * Moshi adapter that writes a DispatchStatus to JSON as its rawValue string and reads strings back
 * through DispatchStatus.getStatusByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.DispatchStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class DispatchStatusJsonAdapter {
    @ToJson String serialize(DispatchStatus status) {
        return status.rawValue;
    }

    @FromJson DispatchStatus deserialize(String str) {
        return DispatchStatus.getStatusByRawValue(str);
    }
}
