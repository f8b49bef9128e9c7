/*
 * Maps raw warranty strings to constants by exact, case-sensitive match. A null, empty or
 * unmatched string gives UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

public enum WarrantyType {

	HOMEOWNER("homeowner"),
	SELLER("seller"),
	BUYER("buyer"),
	NEW_CONSTRUCTION("newconstruct"),
	TRIAL("trial"),
	UNKNOWN("");

	public final String rawValue;

	WarrantyType(String rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * Returns the first constant whose rawValue equals the input, or UNKNOWN.
	 */
	public static WarrantyType getTypeByRawValue(String rawValue) {
		if (!TextUtils.isEmpty(rawValue)) {
			for (WarrantyType type : WarrantyType.values()) {
				if (type.rawValue.equals(rawValue)) {
					return type;
				}
			}
		}

		return UNKNOWN;
	}

}
