/*
 * Holds a cost estimate as a Parcelable: labor, fix, tax and other-cost amounts, a customer total,
 * and two free-text fields for a declined reason and an explanation of other costs. Instances
 * start empty and are filled by setters, or are rebuilt from a Parcel by CREATOR. In the Parcel
 * the seven fields appear in one fixed interleaved order of ints and strings. customerTotal is
 * stored as given and is never computed from the other amounts here.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class CostEstimate implements Parcelable {

    private int additionalLabor;
    private String estimateDeclinedReason;
    private int fix;
    private int taxes;
    private int otherCosts;
    private String otherCostsExplanation;
    private int customerTotal;

    /**
     * The no-argument constructor leaves every int at 0 and both strings null, until the setters
     * fill them.
     */
    public CostEstimate() {
    }

    public int getAdditionalLabor() {
        return additionalLabor;
    }

    public void setAdditionalLabor(int additionalLabor) {
        this.additionalLabor = additionalLabor;
    }

    public String getEstimateDeclinedReason() {
        return estimateDeclinedReason;
    }

    public void setEstimateDeclinedReason(String estimateDeclinedReason) {
        this.estimateDeclinedReason = estimateDeclinedReason;
    }

    public int getFix() {
        return fix;
    }

    public void setFix(int fix) {
        this.fix = fix;
    }

    public int getTaxes() {
        return taxes;
    }

    public void setTaxes(int taxes) {
        this.taxes = taxes;
    }

    public int getOtherCosts() {
        return otherCosts;
    }

    public void setOtherCosts(int otherCosts) {
        this.otherCosts = otherCosts;
    }

    public String getOtherCostsExplanation() {
        return otherCostsExplanation;
    }

    public void setOtherCostsExplanation(String otherCostsExplanation) {
        this.otherCostsExplanation = otherCostsExplanation;
    }

    public int getCustomerTotal() {
        return customerTotal;
    }

    public void setCustomerTotal(int customerTotal) {
        this.customerTotal = customerTotal;
    }

    /**
     * Reads the seven fields in the same sequence writeToParcel writes them. Because ints and
     * strings interleave, moving one read or write out of step corrupts every field after it.
     */
    protected CostEstimate(Parcel in) {
        additionalLabor = in.readInt();
        // Parcel.writeString accepts null and readString gives it back. So, unlike the nullable
        // Integer fields elsewhere in this package, the two strings need no presence byte.
        estimateDeclinedReason = in.readString();
        fix = in.readInt();
        taxes = in.readInt();
        otherCosts = in.readInt();
        otherCostsExplanation = in.readString();
        customerTotal = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor when adding or removing fields.
        dest.writeInt(additionalLabor);
        dest.writeString(estimateDeclinedReason);
        dest.writeInt(fix);
        dest.writeInt(taxes);
        dest.writeInt(otherCosts);
        dest.writeString(otherCostsExplanation);
        dest.writeInt(customerTotal);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CostEstimate> CREATOR = new Creator<CostEstimate>() {
        @Override
        public CostEstimate createFromParcel(Parcel in) {
            return new CostEstimate(in);
        }

        @Override
        public CostEstimate[] newArray(int size) {
            return new CostEstimate[size];
        }
    };
}
