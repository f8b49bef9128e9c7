/*
 * Moshi adapter that writes a TaxonomyQuestionType to JSON as its rawValue string and reads JSON
 * strings back through TaxonomyQuestionType.getTypeByRawValue.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.lorrenix.subscriber.entities.TaxonomyQuestionType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class TaxonomyQuestionTypeJsonAdapter {
    @ToJson String serialize(TaxonomyQuestionType type) {
        return type.rawValue;
    }

    @FromJson TaxonomyQuestionType deserialize(String str) {
        return TaxonomyQuestionType.getTypeByRawValue(str);
    }
}
