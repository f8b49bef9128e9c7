package com.lorrenix.subscriber.entities;

import android.content.Context;
import android.text.TextUtils;

import com.lorrenix.subscriber.utils.ResourcesUtil;

/**
 * An add-on coverage of a subscription plan. Items of type "size" describe the plan's size and
 * are shown under the plan name instead of as add-ons. icon is the name of a drawable of the app.
 */
public class OptionalCoverageItem {

    private static final String TYPE_SIZE = "size";

    private String name;
    private String type;
    private String icon;

    public String getName() {
        return name;
    }

    public boolean isTypeSize() {
        return TYPE_SIZE.equals(type);
    }

    /**
     * 0 (no drawable) when there is no icon name or no drawable of that name.
     */
    public int getDrawableRes(Context context) {
        if (TextUtils.isEmpty(icon)) {
            return 0;
        }

        return ResourcesUtil.getIdForResName(context, icon, ResourcesUtil.DefTypes.DRAWABLE);
    }
}
