/*
 * Wraps an optional count of account credits used toward a copay, so it can be passed between
 * Android components as a Parcelable. The nullable Integer is written as a presence byte followed
 * by the value only when present. The Parcel constructor reads the same layout back, and CREATOR
 * rebuilds instances from it.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class CopayChargeInfo implements Parcelable {

    private Integer copayAccountCreditsUsed;

    public CopayChargeInfo() {
    }

    public Integer getCopayAccountCreditsUsed() {
        return copayAccountCreditsUsed;
    }

    public void setCopayAccountCreditsUsed(Integer copayAccountCreditsUsed) {
        this.copayAccountCreditsUsed = copayAccountCreditsUsed;
    }

    /**
     * Must mirror writeToParcel exactly. A zero byte means null. Any other byte means an int
     * follows.
     */
    protected CopayChargeInfo(Parcel in) {
        if (in.readByte() == 0) {
            copayAccountCreditsUsed = null;
        } else {
            copayAccountCreditsUsed = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A flag byte comes first because writeInt cannot carry a null Integer. For example, 5 is
        // written as 1 then 5, and null as 0 alone.
        if (copayAccountCreditsUsed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(copayAccountCreditsUsed);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CopayChargeInfo> CREATOR = new Creator<CopayChargeInfo>() {
        @Override
        public CopayChargeInfo createFromParcel(Parcel in) {
            return new CopayChargeInfo(in);
        }

        @Override
        public CopayChargeInfo[] newArray(int size) {
            return new CopayChargeInfo[size];
        }
    };
}
