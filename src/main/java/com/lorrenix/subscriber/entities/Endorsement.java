/*
 * Parcelable holder for one rating with its comment and location (city and state). Instances are
 * built only from a Parcel, through CREATOR or subclasses, and the fields are exposed read-only.
 * The read order in the constructor mirrors writeToParcel field for field.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Endorsement implements Parcelable {

    private float rating;
    private String comment;
    private String city;
    private String state;

    /**
     * Reads rating, comment, city and state in exactly the order writeToParcel writes them;
     * changing one side alone shifts every later field.
     */
    protected Endorsement(Parcel in) {
        rating = in.readFloat();
        comment = in.readString();
        city = in.readString();
        state = in.readString();
    }

    public static final Creator<Endorsement> CREATOR = new Creator<Endorsement>() {
        @Override
        public Endorsement createFromParcel(Parcel in) {
            return new Endorsement(in);
        }

        @Override
        public Endorsement[] newArray(int size) {
            return new Endorsement[size];
        }
    };

    public float getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(rating);
        dest.writeString(comment);
        dest.writeString(city);
        dest.writeString(state);
    }
}
