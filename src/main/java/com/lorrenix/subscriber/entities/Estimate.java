/*
 * Holds an estimate's status string and its nested EstimateDecision. Moshi binds the decision from
 * the JSON key dispatchEstimateDecision, and parcelling writes the status first, then the
 * decision.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

public class Estimate implements Parcelable {

    private static final String STATUS_ACCEPTED = "accepted";

    private String status;

    /**
     * Moshi reads and writes this field under the JSON key "dispatchEstimateDecision" instead of
     * the field name.
     */
    @Json(name = "dispatchEstimateDecision")
    private EstimateDecision estimateDecision;

    public boolean isAccepted() {
        // Calling equalsIgnoreCase on the constant means a null status gives false without an
        // exception, and "ACCEPTED" or "Accepted" count as accepted.
        return STATUS_ACCEPTED.equalsIgnoreCase(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public EstimateDecision getEstimateDecision() {
        return estimateDecision;
    }

    public void setEstimateDecision(EstimateDecision estimateDecision) {
        this.estimateDecision = estimateDecision;
    }

    protected Estimate(Parcel in) {
        status = in.readString();
        // The class loader lets the nested EstimateDecision be recreated; a decision written as
        // null is read back as null.
        estimateDecision = in.readParcelable(EstimateDecision.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeParcelable(estimateDecision, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Estimate> CREATOR = new Creator<Estimate>() {
        @Override
        public Estimate createFromParcel(Parcel in) {
            return new Estimate(in);
        }

        @Override
        public Estimate[] newArray(int size) {
            return new Estimate[size];
        }
    };

}
