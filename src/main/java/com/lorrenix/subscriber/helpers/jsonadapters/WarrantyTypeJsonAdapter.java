/*
 * Moshi adapter writing a WarrantyType to JSON as its rawValue string and reading strings back
 * through WarrantyType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.WarrantyType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class WarrantyTypeJsonAdapter {
    @ToJson String serialize(WarrantyType type) {
        return type.rawValue;
    }

    @FromJson WarrantyType deserialize(String str) {
        return WarrantyType.getTypeByRawValue(str);
    }
}
