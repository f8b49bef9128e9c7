/*
 * Lists the card brands with their display string, icon resource, number pattern and length value.
 * A brand can be found from its raw string or by testing a card number against each pattern in
 * declaration order, and both lookups fall back to UNKNOWN.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

import com.lorrenix.subscriber.R;

public enum CreditCardType {
    AMEX("American Express", R.drawable.ic_cc_amex, "^3[47][0-9]{13}$", 17),
    DINERS("Diners Club", R.drawable.ic_cc_diners, "^(?:5[45]|36|30[0-5]|3095|3[8-9])\\d+$", 19),
    DISCOVER("Discover", R.drawable.ic_cc_discover, "^6(?:011|5[0-9]{2})[0-9]{12}$", 19),
    JCB("JCB", R.drawable.ic_cc_jcb, "^(?:2131|1800|35\\d{3})\\d{11}$", 19),
    MASTER("MasterCard", R.drawable.ic_cc_master, "^5[1-5][0-9]{14}$", 19),
    VISA("Visa", R.drawable.ic_cc_visa, "^4[0-9]{12}(?:[0-9]{3})?$", 19),
    /**
     * UNKNOWN has a null pattern, so getTypeByRegex never matches it directly; it is only returned
     * as the fallback.
     */
    UNKNOWN("", R.drawable.ic_credit_card, null, 16);

    public final String rawValue;
    public final int iconRes;
    public final String regex;
    public final int maxLength;

    CreditCardType(String rawValue, int iconRes, String regex, int maxLength) {
        this.rawValue = rawValue;
        this.iconRes = iconRes;
        this.regex = regex;
        this.maxLength = maxLength;
    }

    /**
     * Exact, case-sensitive match on rawValue. Null or empty input returns UNKNOWN without
     * looping, as does any string that matches no brand.
     */
    public static CreditCardType getTypeByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (CreditCardType type : CreditCardType.values()) {
                if (type.rawValue.equals(rawValue)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * String.matches must cover the whole input. The first brand whose pattern matches wins, so
     * the declaration order above decides the result when patterns overlap.
     */
    public static CreditCardType getTypeByRegex(String target) {
        if (TextUtils.isEmpty(target))
            return UNKNOWN;

        for (CreditCardType type : CreditCardType.values()) {
            if (!TextUtils.isEmpty(type.regex) && target.matches(type.regex)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
