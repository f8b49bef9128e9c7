/*
 * Maps raw coverage strings to constants by exact, case-sensitive match. A null, empty or
 * unmatched string gives UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum TaxonomyCoverageStatus {

	ELIGIBLE("eligible"),
	LIMITED("limited"),
	EXCLUDED("excluded"),
	UNKNOWN("");

	public final String rawValue;

	TaxonomyCoverageStatus(String rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * Returns the first constant whose rawValue equals the input, or UNKNOWN.
	 */
	public static TaxonomyCoverageStatus getTypeByRawValue(String rawValue) {
		if (!TextUtils.isEmpty(rawValue)) {
			for (TaxonomyCoverageStatus type : TaxonomyCoverageStatus.values()) {
				if (type.rawValue.equals(rawValue)) {
					return type;
				}
			}
		}

		return UNKNOWN;
	}

}
