/*
 * Parcelable wrapper around a list of Endorsement. Each element's serialization is delegated to
 * Endorsement through the typed-list calls, so the wrapper adds only the list framing.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Endorsements implements Parcelable {

    private List<Endorsement> endorsements;

    protected Endorsements(Parcel in) {
        // Rebuilds each element through Endorsement.CREATOR. A list written as null by
        // writeTypedList comes back as null here, not as an empty list.
        endorsements = in.createTypedArrayList(Endorsement.CREATOR);
    }

    public static final Creator<Endorsements> CREATOR = new Creator<Endorsements>() {
        @Override
        public Endorsements createFromParcel(Parcel in) {
            return new Endorsements(in);
        }

        @Override
        public Endorsements[] newArray(int size) {
            return new Endorsements[size];
        }
    };

    public List<Endorsement> getEndorsements() {
        return endorsements;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Pairs with createTypedArrayList in the constructor; both sides must use the typed-list
        // form for the framing to match.
        dest.writeTypedList(endorsements);
    }
}
