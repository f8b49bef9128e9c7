/*
 * Moshi adapter writing a Coverage to JSON as its rawValue string and reading strings back through
 * Coverage.getCoverageByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.Coverage;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class CoverageJsonAdapter {
    @ToJson String serialize(Coverage type) {
        return type.rawValue;
    }

    @FromJson Coverage deserialize(String str) {
        return Coverage.getCoverageByRawValue(str);
    }
}
