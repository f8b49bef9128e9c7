package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The payment of a subscription's service contract. The app reads none of its fields; it is only
 * carried along with the Subscription, so the parcel holds nothing.
 */
public class ServiceContractPayment implements Parcelable {

    public ServiceContractPayment() {
    }

    protected ServiceContractPayment(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceContractPayment> CREATOR = new Creator<ServiceContractPayment>() {
        @Override
        public ServiceContractPayment createFromParcel(Parcel in) {
            return new ServiceContractPayment(in);
        }

        @Override
        public ServiceContractPayment[] newArray(int size) {
            return new ServiceContractPayment[size];
        }
    };
}
