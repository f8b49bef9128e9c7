/*
 * Carries a cost breakdown of an optional copay, a total covered and an out-of-pocket amount, as a
 * Parcelable. writeToParcel emits the copay as a flag byte plus an optional int, then the two
 * ints. The Parcel constructor consumes them in that same order, and CREATOR uses the constructor
 * to rebuild objects.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class CostCalculationDetails implements Parcelable {
    private Integer copay;
    private int totalCovered;
    private int outOfPocket;

    public Integer getCopay() {
        return copay;
    }

    public void setCopay(Integer copay) {
        this.copay = copay;
    }

    public int getTotalCovered() {
        return totalCovered;
    }

    public void setTotalCovered(int totalCovered) {
        this.totalCovered = totalCovered;
    }

    public int getOutOfPocket() {
        return outOfPocket;
    }

    public void setOutOfPocket(int outOfPocket) {
        this.outOfPocket = outOfPocket;
    }

    /**
     * Reads in exactly the order writeToParcel writes: flagged copay, totalCovered, then
     * outOfPocket. Changing either side alone shifts every later read.
     */
    protected CostCalculationDetails(Parcel in) {
        if (in.readByte() == 0) {
            copay = null;
        } else {
            copay = in.readInt();
        }
        totalCovered = in.readInt();
        outOfPocket = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only copay is nullable, so only it gets a presence byte. The two primitive ints after it
        // are always written unflagged.
        if (copay == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(copay);
        }
        dest.writeInt(totalCovered);
        dest.writeInt(outOfPocket);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CostCalculationDetails> CREATOR = new Creator<CostCalculationDetails>() {
        @Override
        public CostCalculationDetails createFromParcel(Parcel in) {
            return new CostCalculationDetails(in);
        }

        @Override
        public CostCalculationDetails[] newArray(int size) {
            return new CostCalculationDetails[size];
        }
    };
}
