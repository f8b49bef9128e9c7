/*
 * Moshi adapter writing a CreditCardType to JSON as its rawValue string and reading strings back
 * through CreditCardType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.CreditCardType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class CreditCardTypeJsonAdapter {
    @ToJson String serialize(CreditCardType type) {
        return type.rawValue;
    }

    @FromJson CreditCardType deserialize(String str) {
        return CreditCardType.getTypeByRawValue(str);
    }
}
