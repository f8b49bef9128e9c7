/*
 * Describes one covered item as a name plus covered and not-covered text, as a Parcelable. Two
 * name fields that differ only in case can each hold the name. getName and writeToParcel each
 * merge them into one value. Only that merged value travels through the Parcel, so after
 * unparceling only name is set.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CoveredItemTOC implements Parcelable{
    private String name;
    /**
     * A second name field whose value, when non-empty, takes priority in getName.
     */
    private String Name;
    private String covered;
    private String notCovered;

    public CoveredItemTOC() {
    }

    /**
     * Overwrites name with Name when Name is non-empty or name is null, then returns name. For
     * example, name "Roof" with Name "Pool" gives "Pool", and name null with Name "" gives "". The
     * getter therefore changes state.
     */
    public String getName() {
        if (name == null || !TextUtils.isEmpty(Name)) {
            this.name = Name;
        }

        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCovered() {
        return covered;
    }

    public void setCovered(String covered) {
        this.covered = covered;
    }

    public String getNotCovered() {
        return notCovered;
    }

    public void setNotCovered(String notCovered) {
        this.notCovered = notCovered;
    }

    protected CoveredItemTOC(Parcel in) {
        name = in.readString();
        covered = in.readString();
        notCovered = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Here a non-empty name is preferred, the reverse of getName's priority. The constructor
        // reads this single string back into name only.
        if (!TextUtils.isEmpty(name)) {
            dest.writeString(name);
        } else {
            dest.writeString(Name);
        }
        dest.writeString(covered);
        dest.writeString(notCovered);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CoveredItemTOC> CREATOR = new Creator<CoveredItemTOC>() {
        @Override
        public CoveredItemTOC createFromParcel(Parcel in) {
            return new CoveredItemTOC(in);
        }

        @Override
        public CoveredItemTOC[] newArray(int size) {
            return new CoveredItemTOC[size];
        }
    };
}
