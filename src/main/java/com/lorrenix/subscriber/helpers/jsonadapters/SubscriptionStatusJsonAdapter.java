/*
 * Moshi adapter that writes a SubscriptionStatus to JSON as its rawValue string and reads JSON
 * strings back through SubscriptionStatus.getStatusByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.SubscriptionStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class SubscriptionStatusJsonAdapter {
    @ToJson String serialize(SubscriptionStatus status) {
        return status.rawValue;
    }

    @FromJson SubscriptionStatus deserialize(String str) {
        return SubscriptionStatus.getStatusByRawValue(str);
    }
}
