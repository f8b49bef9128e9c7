/*
 * Pairs a technician's name with the servicer they work for and parcels both: the name first, then
 * the servicer as a nested Parcelable.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The person sent to a dispatch, with the servicer company they work for when known.
 */
public class Technician implements Parcelable {

    private String name;
    private Servicer servicer;

    public Technician() {
    }

    public String getName() {
        return name;
    }

    public Servicer getServicer() {
        return servicer;
    }

    protected Technician(Parcel in) {
        name = in.readString();
        // Servicer's class loader lets readParcelable find the nested type, and a servicer written
        // as null reads back as null. This read must follow the name, matching the order in
        // writeToParcel.
        servicer = in.readParcelable(Servicer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(servicer, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Technician> CREATOR = new Creator<Technician>() {
        @Override
        public Technician createFromParcel(Parcel in) {
            return new Technician(in);
        }

        @Override
        public Technician[] newArray(int size) {
            return new Technician[size];
        }
    };
}
