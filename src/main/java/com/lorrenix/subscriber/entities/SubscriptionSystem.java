/*
 * A home system entry for a picker, stored as a NamedEntity id and name. Equality by class and id
 * lets a saved choice match a reloaded one, and the parcel holds the id followed by the name.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;

/**
 * A home system of the subscriber's subscriptions.
 */
public class SubscriptionSystem extends NamedEntity {

    public SubscriptionSystem(int id, String name) {
        super(id, name);
    }

    protected SubscriptionSystem(Parcel in) {
        super(in);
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
