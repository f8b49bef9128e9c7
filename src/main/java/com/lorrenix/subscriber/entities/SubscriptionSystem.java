package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A home system of the subscriber's subscriptions.
 * Equality uses id alone, so a saved choice is found again in a freshly loaded list. toString is
 * the label a spinner shows.
 */
public class SubscriptionSystem implements Parcelable {

    private int id;
    private String name;

    public SubscriptionSystem() {
    }

    public SubscriptionSystem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SubscriptionSystem) {
            return ((SubscriptionSystem) obj).id == id;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getId() {
        return id;
    }

    protected SubscriptionSystem(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionSystem> CREATOR = new Creator<SubscriptionSystem>() {
        @Override
        public SubscriptionSystem createFromParcel(Parcel in) {
            return new SubscriptionSystem(in);
        }

        @Override
        public SubscriptionSystem[] newArray(int size) {
            return new SubscriptionSystem[size];
        }
    };
}
