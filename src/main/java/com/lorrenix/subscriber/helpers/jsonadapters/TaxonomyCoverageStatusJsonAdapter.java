/*
 * Moshi adapter that writes a TaxonomyCoverageStatus to JSON as its rawValue string and reads JSON
 * strings back through TaxonomyCoverageStatus.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.TaxonomyCoverageStatus;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class TaxonomyCoverageStatusJsonAdapter {
    @ToJson String serialize(TaxonomyCoverageStatus type) {
        return type.rawValue;
    }

    @FromJson TaxonomyCoverageStatus deserialize(String str) {
        return TaxonomyCoverageStatus.getTypeByRawValue(str);
    }
}
