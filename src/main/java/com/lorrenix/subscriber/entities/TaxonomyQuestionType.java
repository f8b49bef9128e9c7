/*
 * Maps raw question-type strings to constants by exact, case-sensitive match. A null, empty or
 * unmatched string gives UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum TaxonomyQuestionType {

	TEXT_FIELD("textfield"),
	TEXT_AREA("textarea"),
	UPLOAD("upload"),
	AUTOMATED("automated"),
	SELECT("select"),
	UNKNOWN("");

	public final String rawValue;

	TaxonomyQuestionType(String rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * Returns the first constant whose rawValue equals the input, or UNKNOWN.
	 */
	public static TaxonomyQuestionType getTypeByRawValue(String rawValue) {
		if (!TextUtils.isEmpty(rawValue)) {
			for (TaxonomyQuestionType type : TaxonomyQuestionType.values()) {
				if (type.rawValue.equals(rawValue)) {
					return type;
				}
			}
		}

		return UNKNOWN;
	}

}
