/*
 * Moshi adapter writing a ReportType to JSON as its rawValue string and reading strings back
 * through ReportType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.ReportType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ReportTypeJsonAdapter {
    @ToJson String serialize(ReportType type) {
        return type.rawValue;
    }

    @FromJson ReportType deserialize(String str) {
        return ReportType.getTypeByRawValue(str);
    }
}
