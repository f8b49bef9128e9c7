/*
 * Describes the decision taken on an estimate: the decision actions, three option strings and a
 * status. isApproved and isHideReason derive booleans from these fields and treat missing data as
 * false. status has no accessor, so only isApproved and the parcel code touch it.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class EstimateDecision implements Parcelable {

    private static final String APPROVED_STATUS = "approved";

    private DecisionAction decisionActions;
    private String decisionOption;
    private String reasonOption;
    private String subscriberDecisionOption;

    private String status;

    public boolean isApproved() {
        // Exact, case-sensitive match: "approved" gives true, while "Approved" or null gives
        // false.
        return APPROVED_STATUS.equals(status);
    }

    public boolean isHideReason() {
        // getHideReasons is checked for null before it is unboxed, so a missing DecisionAction or
        // a missing flag both give false instead of throwing.
        return decisionActions != null
                && decisionActions.getHideReasons() != null
                && decisionActions.getHideReasons();
    }

    public DecisionAction getDecisionActions() {
        return decisionActions;
    }

    public void setDecisionActions(DecisionAction decisionActions) {
        this.decisionActions = decisionActions;
    }

    public String getDecisionOption() {
        return decisionOption;
    }

    public void setDecisionOption(String decisionOption) {
        this.decisionOption = decisionOption;
    }

    public String getReasonOption() {
        return reasonOption;
    }

    public void setReasonOption(String reasonOption) {
        this.reasonOption = reasonOption;
    }

    public String getSubscriberDecisionOption() {
        return subscriberDecisionOption;
    }

    public void setSubscriberDecisionOption(String subscriberDecisionOption) {
        this.subscriberDecisionOption = subscriberDecisionOption;
    }

    /**
     * Reads the nested DecisionAction first, with its class loader, then the four strings in the
     * order writeToParcel writes them.
     */
    protected EstimateDecision(Parcel in) {
        decisionActions = in.readParcelable(DecisionAction.class.getClassLoader());
        decisionOption = in.readString();
        reasonOption = in.readString();
        subscriberDecisionOption = in.readString();
        status = in.readString();
    }

    /**
     * Order must match the Parcel constructor: decisionActions, decisionOption, reasonOption,
     * subscriberDecisionOption, status. Any reordering misreads every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(decisionActions, flags);
        dest.writeString(decisionOption);
        dest.writeString(reasonOption);
        dest.writeString(subscriberDecisionOption);
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EstimateDecision> CREATOR = new Creator<EstimateDecision>() {
        @Override
        public EstimateDecision createFromParcel(Parcel in) {
            return new EstimateDecision(in);
        }

        @Override
        public EstimateDecision[] newArray(int size) {
            return new EstimateDecision[size];
        }
    };
}
