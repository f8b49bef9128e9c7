/*
 * Parcelable holding a dispatch id and its confirmation number. Instances are built only from a
 * Parcel and exposed through getters, and the int is written before the string on both sides.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class OriginalDispatch implements Parcelable {

    private int id;
    private String confirmationNumber;

    /**
     * Reads the int id and then the string; writeToParcel must keep this order.
     */
    protected OriginalDispatch(Parcel in) {
        id = in.readInt();
        confirmationNumber = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(confirmationNumber);
    }

    public static final Creator<OriginalDispatch> CREATOR = new Creator<OriginalDispatch>() {
        @Override
        public OriginalDispatch createFromParcel(Parcel in) {
            return new OriginalDispatch(in);
        }

        @Override
        public OriginalDispatch[] newArray(int size) {
            return new OriginalDispatch[size];
        }
    };
}
