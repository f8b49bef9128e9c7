/*
 * Moshi adapter that writes a RealEstateProType to JSON as its rawValue string and reads strings
 * back through RealEstateProType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.RealEstateProType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class RealEstateProTypeJsonAdapter {
    @ToJson String serialize(RealEstateProType type) {
        return type.rawValue;
    }

    @FromJson RealEstateProType deserialize(String str) {
        return RealEstateProType.getTypeByRawValue(str);
    }
}
