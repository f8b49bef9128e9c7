package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.StringUtil;

/**
 * A property's postal address. Missing parts are left out of the texts built here.
 */
public class Address implements Parcelable {

    private String street;
    private String unit;
    private String city;
    private String state;
    private String zipCode;

    public Address() {
    }

    /**
     * One line with the street and unit, e.g. "12 Main St Apt 4".
     */
    @Override
    public String toString() {
        return StringUtil.stringAppender(" ", null, street, unit);
    }

    /**
     * One line, e.g. "12 Main St Apt 4, Springfield, CA 94000".
     */
    public String getFullAddress() {
        return getFullAddress(false);
    }

    /**
     * With multiline true, the city line goes under the street line instead of after a comma.
     */
    public String getFullAddress(boolean multiline) {
        String cityLine = StringUtil.stringAppender(", ", null, city,
                StringUtil.stringAppender(" ", null, state, zipCode));
        return StringUtil.stringAppender(multiline ? "\n" : ", ", null, toString(), cityLine);
    }

    public String getZipCode() {
        return zipCode;
    }

    protected Address(Parcel in) {
        street = in.readString();
        unit = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(street);
        dest.writeString(unit);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
