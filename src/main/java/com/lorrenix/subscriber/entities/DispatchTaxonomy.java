/*
 * Holds up to four taxonomy level names. The no-argument constructor leaves every level null, and
 * the parcel constructor and writeToParcel move all four levels through a Parcel in the same
 * order, level1 to level4. Because both sides use that order, a taxonomy passed between Android
 * components keeps each name at its own level.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.StringUtil;

/**
 * The taxonomy path of a dispatch as names, from the top level down. Deeper levels may be null.
 */
public class DispatchTaxonomy implements Parcelable {

    private String level1;
    private String level2;
    private String level3;
    private String level4;

    public DispatchTaxonomy() {
    }

    /**
     * Joins the levels that are set with " / ", e.g. "HVAC / Cooling".
     */
    @Override
    public String toString() {
        return StringUtil.stringAppender(" / ", null, level1, level2, level3, level4);
    }

    public String getLevel1() {
        return level1;
    }

    public String getLevel2() {
        return level2;
    }

    /**
     * Reads the strings in exactly the order writeToParcel wrote them. Reordering either side
     * without the other would swap the levels.
     */
    protected DispatchTaxonomy(Parcel in) {
        level1 = in.readString();
        level2 = in.readString();
        level3 = in.readString();
        level4 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(level1);
        dest.writeString(level2);
        dest.writeString(level3);
        dest.writeString(level4);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DispatchTaxonomy> CREATOR = new Creator<DispatchTaxonomy>() {
        @Override
        public DispatchTaxonomy createFromParcel(Parcel in) {
            return new DispatchTaxonomy(in);
        }

        @Override
        public DispatchTaxonomy[] newArray(int size) {
            return new DispatchTaxonomy[size];
        }
    };
}
