/*
 * Moshi adapter writing a PaymentStatus to JSON as its rawValue string and reading strings back
 * through PaymentStatus.getStatusByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.PaymentStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PaymentStatusJsonAdapter {
    @ToJson String serialize(PaymentStatus status) {
        return status.rawValue;
    }

    @FromJson PaymentStatus deserialize(String str) {
        return PaymentStatus.getStatusByRawValue(str);
    }
}
