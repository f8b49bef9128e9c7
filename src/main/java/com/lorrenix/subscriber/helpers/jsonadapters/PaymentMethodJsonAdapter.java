/*
 * Moshi adapter writing a PaymentMethod to JSON as its rawValue string and reading strings back
 * through PaymentMethod.getMethodByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.PaymentMethod;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PaymentMethodJsonAdapter {
    @ToJson String serialize(PaymentMethod status) {
        return status.rawValue;
    }

    @FromJson PaymentMethod deserialize(String str) {
        return PaymentMethod.getMethodByRawValue(str);
    }
}
