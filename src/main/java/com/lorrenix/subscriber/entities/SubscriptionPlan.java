/*
 * Holds a subscription plan's name, coverage, warranty type, interval in months and Stripe plan
 * id, and moves them through a Parcel. The two enums are flattened to their rawValue strings when
 * written and looked up again by raw value when read, and null stays null. The parcel constructor
 * must read in the same order writeToParcel writes: name, coverage, warranty type, interval, plan
 * id.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The plan of a subscription. The last four characters of stripePlanId are the plan's year, e.g.
 * "monthly_2022".
 */
public class SubscriptionPlan implements Parcelable {

    private String name;
    private Coverage coverage;
    private WarrantyType warrantyType;
    private int intervalMonths;
    private String stripePlanId;

    public SubscriptionPlan() {
    }

    public String getName() {
        return name;
    }

    public Coverage getCoverage() {
        return coverage;
    }

    public WarrantyType getWarrantyType() {
        return warrantyType;
    }

    public int getIntervalMonths() {
        return intervalMonths;
    }

    public String getStripePlanId() {
        return stripePlanId;
    }

    protected SubscriptionPlan(Parcel in) {
        name = in.readString();
        // Enums travel as their raw value; null stays null.
        String rawValue = in.readString();
        // getCoverageByRawValue is only called for a non-null string. The same rawValue variable
        // is reused for the warranty type below.
        coverage = rawValue != null ? Coverage.getCoverageByRawValue(rawValue) : null;
        rawValue = in.readString();
        warrantyType = rawValue != null ? WarrantyType.getTypeByRawValue(rawValue) : null;
        intervalMonths = in.readInt();
        stripePlanId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(coverage != null ? coverage.rawValue : null);
        dest.writeString(warrantyType != null ? warrantyType.rawValue : null);
        // The interval is written as a primitive int, so it is never null; an interval that was
        // never set travels as 0.
        dest.writeInt(intervalMonths);
        dest.writeString(stripePlanId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {
        @Override
        public SubscriptionPlan createFromParcel(Parcel in) {
            return new SubscriptionPlan(in);
        }

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }
    };
}
