/*
 * Moshi adapter that writes a CustomerAcceptanceStatus to JSON as its rawValue string and reads
 * JSON strings back through CustomerAcceptanceStatus.getStatusByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class CustomerAcceptanceStatusJsonAdapter {
    @ToJson String serialize(CustomerAcceptanceStatus status) {
        return status.rawValue;
    }

    @FromJson CustomerAcceptanceStatus deserialize(String str) {
        return CustomerAcceptanceStatus.getStatusByRawValue(str);
    }
}
