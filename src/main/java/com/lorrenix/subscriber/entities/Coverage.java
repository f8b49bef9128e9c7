/*
 * Lists the known coverage kinds, each with a string code and a drawable resource for its icon.
 * Several kinds share one icon. getCoverageByRawValue turns a code back into a constant and uses
 * UNKNOWN whenever no code matches.
 */
package com.lorrenix.subscriber.entities;

import android.text.TextUtils;

import com.lorrenix.subscriber.R;

public enum Coverage {
    APPLIANCE("appliance", R.drawable.ic_appliance),
    SIMPLE("simple", R.drawable.ic_plan_simple),
    SIGNATURE("signature", R.drawable.ic_plan_signature),
    SECURE("secure", R.drawable.ic_plan_secure),
    LUX("lux", R.drawable.ic_plan_lux),
    CONCIERGE("concierge", R.drawable.ic_appliance),
    SYSTEMS("systems", R.drawable.ic_appliance),
    ESSENTIAL("essential", R.drawable.ic_essential),
    HOME("home", R.drawable.ic_whole_home),
    PREMIUM_HOME("premium_home", R.drawable.ic_premium_home),
    DUPLEX("duplex", R.drawable.ic_multiplex),
    TRIPLEX("triplex", R.drawable.ic_multiplex),
    QUADPLEX("quadplex", R.drawable.ic_multiplex),
    /**
     * Its empty code can never be matched by lookup, because empty input returns before the
     * search. It also serves as the fallback result.
     */
    UNKNOWN("", R.drawable.ic_essential);

    public final String rawValue;
    public final int imageRes;

    Coverage(String code, int imageRes) {
        this.rawValue = code;
        this.imageRes = imageRes;
    }

    /**
     * Uses an exact, case-sensitive match, scanning the constants in declaration order. For
     * example, "lux" gives LUX, but "Lux", null or "" give UNKNOWN.
     */
    public static Coverage getCoverageByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (Coverage value : Coverage.values()) {
                if (value.rawValue.equals(rawValue)) {
                    return value;
                }
            }
        }
        return UNKNOWN;
    }
}
