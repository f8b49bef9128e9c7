/*
 * Data holder for one dispatch that moves between screens as a Parcelable. Only estimate and
 * cashOutOption have setters. The copy constructor, the Parcel constructor and writeToParcel each
 * list every field, so a new field has to be added in all three places, in the same position in
 * the last two. Enums are parceled as their raw strings, and Calendars as long timestamps through
 * CalendarUtils. compareTo sorts with the null-last helper compareDates.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.lorrenix.subscriber.utils.CalendarUtils;

import java.util.Calendar;

/**
 * One service request (a problem report) of the subscriber. Its id is the problem report id, and
 * most endpoints address it by its confirmation number.
 *
 * Parcelable: writeToParcel and the Parcel constructor must list the same fields in the same
 * order.
 *
 * The natural order is the one of the upcoming list: the earliest appointment first. Dispatches
 * without an appointment yet come after the scheduled ones, oldest request first.
 */
public class Dispatch implements Parcelable, Comparable<Dispatch> {

    /**
     * A primitive, so it reads 0 when no value was set.
     */
    private int id;
    private String confirmationNumber;
    private String claimNumber;
    private String title;
    private String problem;
    private String subscriberNotes;
    private String dispatchType;
    private String displayTimes;
    private DispatchStatus status;
    private ServicerStatus servicerStatus;
    private ReportType reportType;
    /**
     * Null while the dispatch has no appointment; compareTo sorts on it first.
     */
    private Calendar starting;
    private Calendar ending;
    /**
     * Tie-breaker in compareTo when both starting values are equal or both are null.
     */
    private Calendar createdAt;
    /**
     * Each of the three slots may be null; writeParcelable and readParcelable carry a null through
     * unchanged.
     */
    private TimeSlot preferredTimeSlot1;
    private TimeSlot preferredTimeSlot2;
    private TimeSlot preferredTimeSlot3;
    /**
     * Copied and parceled separately from the nested subscription object.
     */
    private int subscriptionId;
    private Subscription subscription;
    private SubscriptionProperty property;
    private Servicer servicer;
    private Technician technician;
    private DispatchTaxonomy dispatchTaxonomy;
    private CustomerAcceptance customerAcceptance;
    private CostEstimate costEstimate;
    private CostCalculationDetails costCalculationDetails;
    private CopayChargeInfo copayChargeInfo;
    private Estimate estimate;
    private OriginalDispatch originalDispatch;
    private int customerTotal;
    /**
     * An Integer, so "no rating" stays different from a rating of 0; it is parceled with a
     * presence byte.
     */
    private Integer subscriberRating;
    private boolean subscriberRatingDismissed;
    private boolean servicerCanSolveIssue;
    /**
     * OopChargeRequestActivity reads this flag to decide whether cash out is offered.
     */
    private boolean cashOutOption;
    /**
     * Read through getHasAdditionalOOPChargeRequest, not an "is" getter.
     */
    private boolean hasAdditionalOOPChargeRequest;
    private boolean hasNewPaymentData;
    private boolean copayChargedOnCreation;

    public Dispatch() {
    }

    /**
     * Shallow copy: the nested objects are shared with the source.
     */
    public Dispatch(Dispatch other) {
        // Calendar is mutable, so changing starting, ending or createdAt on the copy in place also
        // changes the source.
        this.id = other.id;
        this.confirmationNumber = other.confirmationNumber;
        this.claimNumber = other.claimNumber;
        this.title = other.title;
        this.problem = other.problem;
        this.subscriberNotes = other.subscriberNotes;
        this.dispatchType = other.dispatchType;
        this.displayTimes = other.displayTimes;
        this.status = other.status;
        this.servicerStatus = other.servicerStatus;
        this.reportType = other.reportType;
        this.starting = other.starting;
        this.ending = other.ending;
        this.createdAt = other.createdAt;
        this.preferredTimeSlot1 = other.preferredTimeSlot1;
        this.preferredTimeSlot2 = other.preferredTimeSlot2;
        this.preferredTimeSlot3 = other.preferredTimeSlot3;
        this.subscriptionId = other.subscriptionId;
        this.subscription = other.subscription;
        this.property = other.property;
        this.servicer = other.servicer;
        this.technician = other.technician;
        this.dispatchTaxonomy = other.dispatchTaxonomy;
        this.customerAcceptance = other.customerAcceptance;
        this.costEstimate = other.costEstimate;
        this.costCalculationDetails = other.costCalculationDetails;
        this.copayChargeInfo = other.copayChargeInfo;
        this.estimate = other.estimate;
        this.originalDispatch = other.originalDispatch;
        this.customerTotal = other.customerTotal;
        this.subscriberRating = other.subscriberRating;
        this.subscriberRatingDismissed = other.subscriberRatingDismissed;
        this.servicerCanSolveIssue = other.servicerCanSolveIssue;
        this.cashOutOption = other.cashOutOption;
        this.hasAdditionalOOPChargeRequest = other.hasAdditionalOOPChargeRequest;
        this.hasNewPaymentData = other.hasNewPaymentData;
        this.copayChargedOnCreation = other.copayChargedOnCreation;
    }

    /**
     * The title shown on cards and screen headers.
     */
    @Override
    public String toString() {
        // Null when the dispatch has no title.
        return title;
    }

    /**
     * Earliest starting first; a null starting sorts after every dated one. Two without starting
     * are ordered by creation date, oldest first, a null creation date last.
     */
    @Override
    public int compareTo(@NonNull Dispatch o) {
        // For example, a dispatch starting tomorrow against one with no starting gives -1, so the
        // dated one comes first. The creation dates are compared only when this result is 0.
        int result = compareDates(starting, o.starting);
        if (result != 0) {
            return result;
        }
        return compareDates(createdAt, o.createdAt);
    }

    /**
     * Puts nulls last: a null on the left gives 1 and a null on the right gives -1, so any dated
     * entry comes before an undated one.
     */
    private static int compareDates(Calendar c1, Calendar c2) {
        if (c1 == null && c2 == null) {
            return 0;
        } else if (c1 == null) {
            return 1;
        } else if (c2 == null) {
            return -1;
        }
        // Calendar.compareTo compares the millisecond instants, so the time zones of the two
        // calendars do not matter.
        return c1.compareTo(c2);
    }

    /*
    Getters & Setters
     */

    public int getId() {
        return id;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getProblem() {
        return problem;
    }

    public String getSubscriberNotes() {
        return subscriberNotes;
    }

    public String getDispatchType() {
        return dispatchType;
    }

    public String getDisplayTimes() {
        return displayTimes;
    }

    public DispatchStatus getStatus() {
        return status;
    }

    public ServicerStatus getServicerStatus() {
        return servicerStatus;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public Calendar getStarting() {
        return starting;
    }

    public Calendar getEnding() {
        return ending;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public TimeSlot getPreferredTimeSlot1() {
        return preferredTimeSlot1;
    }

    public TimeSlot getPreferredTimeSlot2() {
        return preferredTimeSlot2;
    }

    public TimeSlot getPreferredTimeSlot3() {
        return preferredTimeSlot3;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public SubscriptionProperty getProperty() {
        return property;
    }

    public Servicer getServicer() {
        return servicer;
    }

    public Technician getTechnician() {
        return technician;
    }

    public DispatchTaxonomy getDispatchTaxonomy() {
        return dispatchTaxonomy;
    }

    public CustomerAcceptance getCustomerAcceptance() {
        return customerAcceptance;
    }

    public CostEstimate getCostEstimate() {
        return costEstimate;
    }

    public CostCalculationDetails getCostCalculationDetails() {
        return costCalculationDetails;
    }

    public CopayChargeInfo getCopayChargeInfo() {
        return copayChargeInfo;
    }

    public Estimate getEstimate() {
        return estimate;
    }

    /**
     * Replaces the estimate on this object only; a copy made earlier keeps the old reference.
     */
    public void setEstimate(Estimate estimate) {
        this.estimate = estimate;
    }

    public OriginalDispatch getOriginalDispatch() {
        return originalDispatch;
    }

    public int getCustomerTotal() {
        return customerTotal;
    }

    /**
     * Null when the subscriber has not rated.
     */
    public Integer getSubscriberRating() {
        return subscriberRating;
    }

    public boolean isSubscriberRatingDismissed() {
        return subscriberRatingDismissed;
    }

    public boolean isServicerCanSolveIssue() {
        return servicerCanSolveIssue;
    }

    public boolean isCashOutOption() {
        return cashOutOption;
    }

    /**
     * Only this object changes; the caller has to pass it on again for other screens to see the
     * new value.
     */
    public void setCashOutOption(boolean cashOutOption) {
        this.cashOutOption = cashOutOption;
    }

    /**
     * Named with "get" although it returns a boolean; callers use this exact name.
     */
    public boolean getHasAdditionalOOPChargeRequest() {
        return hasAdditionalOOPChargeRequest;
    }

    public boolean hasNewPaymentData() {
        return hasNewPaymentData;
    }

    public boolean isCopayChargedOnCreation() {
        return copayChargedOnCreation;
    }

    /*
    Parcelable implementation
     */

    protected Dispatch(Parcel in) {
        // Reads must follow the order of writeToParcel exactly. A skipped or swapped read shifts
        // every following field and corrupts the object.
        id = in.readInt();
        confirmationNumber = in.readString();
        claimNumber = in.readString();
        title = in.readString();
        problem = in.readString();
        subscriberNotes = in.readString();
        dispatchType = in.readString();
        displayTimes = in.readString();
        // Enums travel as their raw value; null stays null.
        String rawValue = in.readString();
        // A null that was written is read back as null and never passed to the lookup.
        status = rawValue != null ? DispatchStatus.getStatusByRawValue(rawValue) : null;
        rawValue = in.readString();
        servicerStatus = rawValue != null ? ServicerStatus.getStatusByRawValue(rawValue) : null;
        rawValue = in.readString();
        reportType = rawValue != null ? ReportType.getTypeByRawValue(rawValue) : null;
        // Uses the CalendarUtils counterpart of the conversion in writeToParcel, so both must
        // agree on how a null Calendar is stored.
        starting = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        ending = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        createdAt = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        // The type's class loader is needed to rebuild the nested object; a null that was written
        // reads back as null.
        preferredTimeSlot1 = in.readParcelable(TimeSlot.class.getClassLoader());
        preferredTimeSlot2 = in.readParcelable(TimeSlot.class.getClassLoader());
        preferredTimeSlot3 = in.readParcelable(TimeSlot.class.getClassLoader());
        subscriptionId = in.readInt();
        subscription = in.readParcelable(Subscription.class.getClassLoader());
        property = in.readParcelable(SubscriptionProperty.class.getClassLoader());
        servicer = in.readParcelable(Servicer.class.getClassLoader());
        technician = in.readParcelable(Technician.class.getClassLoader());
        dispatchTaxonomy = in.readParcelable(DispatchTaxonomy.class.getClassLoader());
        customerAcceptance = in.readParcelable(CustomerAcceptance.class.getClassLoader());
        costEstimate = in.readParcelable(CostEstimate.class.getClassLoader());
        costCalculationDetails = in.readParcelable(CostCalculationDetails.class.getClassLoader());
        copayChargeInfo = in.readParcelable(CopayChargeInfo.class.getClassLoader());
        estimate = in.readParcelable(Estimate.class.getClassLoader());
        originalDispatch = in.readParcelable(OriginalDispatch.class.getClassLoader());
        customerTotal = in.readInt();
        // Presence byte first, so a null rating stays null.
        subscriberRating = in.readByte() == 0 ? null : in.readInt();
        // Each boolean is one byte; any nonzero byte reads as true.
        subscriberRatingDismissed = in.readByte() != 0;
        servicerCanSolveIssue = in.readByte() != 0;
        cashOutOption = in.readByte() != 0;
        hasAdditionalOOPChargeRequest = in.readByte() != 0;
        hasNewPaymentData = in.readByte() != 0;
        copayChargedOnCreation = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The same field order as the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(confirmationNumber);
        dest.writeString(claimNumber);
        dest.writeString(title);
        dest.writeString(problem);
        dest.writeString(subscriberNotes);
        dest.writeString(dispatchType);
        dest.writeString(displayTimes);
        // The enum's raw value is written, or null when the enum is unset.
        dest.writeString(status != null ? status.rawValue : null);
        dest.writeString(servicerStatus != null ? servicerStatus.rawValue : null);
        dest.writeString(reportType != null ? reportType.rawValue : null);
        // Calendars are written as the timestamps that parcelableTimestampToCalendar turns back
        // into Calendars.
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(starting));
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(ending));
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(createdAt));
        // flags are passed on so nested objects see the same write context.
        dest.writeParcelable(preferredTimeSlot1, flags);
        dest.writeParcelable(preferredTimeSlot2, flags);
        dest.writeParcelable(preferredTimeSlot3, flags);
        dest.writeInt(subscriptionId);
        dest.writeParcelable(subscription, flags);
        dest.writeParcelable(property, flags);
        dest.writeParcelable(servicer, flags);
        dest.writeParcelable(technician, flags);
        dest.writeParcelable(dispatchTaxonomy, flags);
        dest.writeParcelable(customerAcceptance, flags);
        dest.writeParcelable(costEstimate, flags);
        dest.writeParcelable(costCalculationDetails, flags);
        dest.writeParcelable(copayChargeInfo, flags);
        dest.writeParcelable(estimate, flags);
        dest.writeParcelable(originalDispatch, flags);
        dest.writeInt(customerTotal);
        // For example, a rating of 4 writes byte 1 and then int 4, while null writes a single 0
        // byte and no int.
        if (subscriberRating == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(subscriberRating);
        }
        // Booleans are written as 1 or 0, in the order the constructor reads them.
        dest.writeByte((byte) (subscriberRatingDismissed ? 1 : 0));
        dest.writeByte((byte) (servicerCanSolveIssue ? 1 : 0));
        dest.writeByte((byte) (cashOutOption ? 1 : 0));
        dest.writeByte((byte) (hasAdditionalOOPChargeRequest ? 1 : 0));
        dest.writeByte((byte) (hasNewPaymentData ? 1 : 0));
        dest.writeByte((byte) (copayChargedOnCreation ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild a Dispatch, for example when
     * getParcelableExtra reads the "dispatch" extra.
     */
    public static final Creator<Dispatch> CREATOR = new Creator<Dispatch>() {
        @Override
        public Dispatch createFromParcel(Parcel in) {
            return new Dispatch(in);
        }

        @Override
        public Dispatch[] newArray(int size) {
            // Used when a typed Dispatch array is read back from a Parcel.
            return new Dispatch[size];
        }
    };
}
