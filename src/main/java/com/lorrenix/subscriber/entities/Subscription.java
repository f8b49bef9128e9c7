/*
 * Models one subscription record and moves it between Android components as a Parcelable. Scalar
 * ids and amounts are ints, optional ids are boxed Integers, dates are Calendars, states are
 * enums, and related records are nested objects. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, because the parcel holds only values and no field
 * names. The title and the cached copay text are transient and never written to the parcel. They
 * exist only for display through toString and getCoPayDollarValue.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorrenix.subscriber.utils.CalendarUtils;
import com.lorrenix.subscriber.utils.StringUtil;

import java.util.Calendar;

/**
 * Equality and hashing rest only on id, so two instances with the same id but different contents
 * compare equal and collide in hash-based collections.
 */
public class Subscription implements Parcelable {

    /**
     * Sole identity key: equals compares it and hashCode returns it unchanged.
     */
    private int id;

    /**
     * Display label only, read by toString; it is neither parceled nor restored, so an unparcelled
     * copy falls back to the property text.
     */
    private transient String title;

    private int accountCredits;

    /**
     * Boxed so that "no agent" is null rather than 0; parceled as a presence byte followed by the
     * int when present.
     */
    private Integer buyerAgentId;

    private Integer buyerSubscriptionId;

    private String cancelReason;

    /**
     * Converted to and from a long through CalendarUtils when parceled.
     */
    private Calendar closingDate;

    /**
     * Whole-number amount passed to StringUtil.formatDollarValue for display; changing it through
     * setCopay clears the cached text.
     */
    private int copay;

    private int discountAmount;

    private int discountPercent;

    private Calendar endDate;

    /**
     * Parceled with writeValue, so a null value is carried through the parcel as well as an
     * instance.
     */
    private ServiceContractPayment serviceContractPayment;

    private Calendar lastServiceRefresh;

    private Integer listingAgentId;

    private String market;

    private PaymentMethod paymentMethod;

    private PaymentStatus paymentStatus;

    private Calendar periodEnd;

    private Calendar periodStart;

    private SubscriptionPlan plan;

    private SubscriptionProperty property;

    private Contact secondaryContact;

    private Integer sellerSubscriptionId;

    private Calendar startDate;

    /**
     * Read by shouldShowCoPay; parceled as its raw string and mapped back through
     * SubscriptionStatus.getStatusByRawValue.
     */
    private SubscriptionStatus status;

    private String stripeSubscriptionId;

    private Subscriber subscriber;

    private String subscriptionNumber;

    private String timezone;

    private String tocVersion;

    private int waitingPeriod;

    private Calendar createdAt;

    private Calendar updatedAt;

    private Integer subscriberCreditCardId;

    /**
     * Parceled as a single byte, 1 for true and 0 for false.
     */
    private boolean suspended;

    private SuspensionType suspensionType;

    /** Cached formatted copay, computed lazily */
    private transient String coPayDollarValue;

    /**
     * Leaves every field at its default: ints 0, references null, suspended false.
     */
    public Subscription() {
    };

    /**
     * Only id and title are set, which is enough for equality, hashing and toString.
     */
    public Subscription(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Picks the first usable label: a non-empty title, then the property's text (its address or
     * the default object text), then the default object text when there is no property.
     */
    @Override
    public String toString() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }

        return property != null ? property.toString() : super.toString();
    }

    /**
     * Any non-null Subscription matches on id alone; for null or another type the call falls to
     * the identity check inherited from Object.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null && o instanceof Subscription) ? id == ((Subscription) o).id : super.equals(o);
    }

    /**
     * Matches equals, which looks only at id, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Get the copay formatted as a dollar value.
     * @return amount to be paid in dollars
     */
    public String getCoPayDollarValue() {
        // Formats once and reuses the string until setCopay resets the cache; after unparcelling
        // the cache is empty and is rebuilt on first call.
        if (coPayDollarValue == null) {
            coPayDollarValue = StringUtil.formatDollarValue(copay);
        }

        return coPayDollarValue;
    }

    /**
     * Returns true if there is a plan whose coverage is different than "concierge" and the subscription is neither pending nor waiting (suspended is not considered here)
     */
    public boolean shouldShowCoPay() {
        // Example: a plan with a non-concierge coverage and status ACTIVE gives true. The same
        // plan with status WAITING gives false. A missing plan gives false for any status. A null
        // status is neither PENDING nor WAITING, so it does not block a true result.
        return plan != null && plan.getCoverage() != Coverage.CONCIERGE && status != SubscriptionStatus.PENDING && status != SubscriptionStatus.WAITING;
    }

    /*
    Getters & Setters
     */

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountCredits() {
        return accountCredits;
    }

    public void setAccountCredits(int accountCredits) {
        this.accountCredits = accountCredits;
    }

    public Integer getBuyerAgentId() {
        return buyerAgentId;
    }

    public void setBuyerAgentId(Integer buyerAgentId) {
        this.buyerAgentId = buyerAgentId;
    }

    public Integer getBuyerSubscriptionId() {
        return buyerSubscriptionId;
    }

    public void setBuyerSubscriptionId(Integer buyerSubscriptionId) {
        this.buyerSubscriptionId = buyerSubscriptionId;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public Calendar getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Calendar closingDate) {
        this.closingDate = closingDate;
    }

    public int getCopay() {
        return copay;
    }

    public void setCopay(int copay) {
        this.copay = copay;
        // Drops the cached text so the next getCoPayDollarValue formats the new amount instead of
        // returning the old one.
        coPayDollarValue = null;
    }

    public int getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(int discountAmount) {
        this.discountAmount = discountAmount;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public ServiceContractPayment getServiceContractPayment() {
        return serviceContractPayment;
    }

    public void setServiceContractPayment(ServiceContractPayment serviceContractPayment) {
        this.serviceContractPayment = serviceContractPayment;
    }

    public Calendar getLastServiceRefresh() {
        return lastServiceRefresh;
    }

    public void setLastServiceRefresh(Calendar lastServiceRefresh) {
        this.lastServiceRefresh = lastServiceRefresh;
    }

    public Integer getListingAgentId() {
        return listingAgentId;
    }

    public void setListingAgentId(Integer listingAgentId) {
        this.listingAgentId = listingAgentId;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public Calendar getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(Calendar periodEnd) {
        this.periodEnd = periodEnd;
    }

    public Calendar getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(Calendar periodStart) {
        this.periodStart = periodStart;
    }

    public SubscriptionPlan getPlan() {
        return plan;
    }

    public void setPlan(SubscriptionPlan plan) {
        this.plan = plan;
    }

    public SubscriptionProperty getProperty() {
        return property;
    }

    public void setProperty(SubscriptionProperty property) {
        this.property = property;
    }

    public Contact getSecondaryContact() {
        return secondaryContact;
    }

    public void setSecondaryContact(Contact secondaryContact) {
        this.secondaryContact = secondaryContact;
    }

    public Integer getSellerSubscriptionId() {
        return sellerSubscriptionId;
    }

    public void setSellerSubscriptionId(Integer sellerSubscriptionId) {
        this.sellerSubscriptionId = sellerSubscriptionId;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public SubscriptionStatus getStatus() {
        return status;
    }

    /**
     * Changes the result of shouldShowCoPay; the copay cache does not depend on status and is left
     * alone.
     */
    public void setStatus(SubscriptionStatus status) {
        this.status = status;
    }

    public String getStripeSubscriptionId() {
        return stripeSubscriptionId;
    }

    public void setStripeSubscriptionId(String stripeSubscriptionId) {
        this.stripeSubscriptionId = stripeSubscriptionId;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber(String subscriptionNumber) {
        this.subscriptionNumber = subscriptionNumber;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTocVersion() {
        return tocVersion;
    }

    public void setTocVersion(String tocVersion) {
        this.tocVersion = tocVersion;
    }

    public int getWaitingPeriod() {
        return waitingPeriod;
    }

    public void setWaitingPeriod(int waitingPeriod) {
        this.waitingPeriod = waitingPeriod;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getSubscriberCreditCardId() {
        return subscriberCreditCardId;
    }

    public void setSubscriberCreditCardId(Integer subscriberCreditCardId) {
        this.subscriberCreditCardId = subscriberCreditCardId;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public SuspensionType getSuspensionType() {
        return suspensionType;
    }

    public void setSuspensionType(SuspensionType suspensionType) {
        this.suspensionType = suspensionType;
    }

    /*
    Parcelable implementation
     */

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in the exact order
            // writeToParcel wrote them.
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the Parcel framework fills.
            return new Subscription[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order below is the parcel layout; inserting, removing or moving one write
        // without the matching read in the Parcel constructor shifts every later value.
        dest.writeInt(this.id);
        dest.writeInt(this.accountCredits);

        // A nullable Integer is encoded as a flag byte, 0 for null, or 1 followed by the int. For
        // example, buyerAgentId 42 writes byte 1 then int 42, and null writes only byte 0.
        if (this.buyerAgentId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.buyerAgentId);
        }

        if (this.buyerSubscriptionId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.buyerSubscriptionId);
        }

        dest.writeString(this.cancelReason);
        // Dates go in as one long each through CalendarUtils, and the matching read turns them
        // back into Calendars.
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(closingDate));
        dest.writeInt(this.copay);
        dest.writeInt(this.discountAmount);
        dest.writeInt(this.discountPercent);
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(endDate));
        // writeValue tags the value's type, so the reader needs a class loader that can resolve
        // the nested class.
        dest.writeValue(this.serviceContractPayment);
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(lastServiceRefresh));

        if (this.listingAgentId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.listingAgentId);
        }

        dest.writeString(this.market);
        // Enums travel as their raw strings, or null when unset, and the readers map them back by
        // raw value.
        dest.writeString(paymentMethod != null ? paymentMethod.rawValue : null);
        dest.writeString(paymentStatus != null ? paymentStatus.rawValue : null);
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(periodEnd));
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(periodStart));
        dest.writeValue(this.plan);
        dest.writeValue(this.property);
        dest.writeValue(this.secondaryContact);

        if (this.sellerSubscriptionId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.sellerSubscriptionId);
        }

        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(startDate));
        // A null status writes a null string, which getStatusByRawValue reads back as UNKNOWN, so
        // an unset status does not survive the round trip as null.
        dest.writeString(status != null ? status.rawValue : null);
        dest.writeString(this.stripeSubscriptionId);
        dest.writeValue(this.subscriber);
        dest.writeString(this.subscriptionNumber);
        dest.writeString(this.timezone);
        dest.writeString(this.tocVersion);
        dest.writeInt(this.waitingPeriod);
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(createdAt));
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(updatedAt));

        if (this.subscriberCreditCardId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.subscriberCreditCardId);
        }

        // Paired with the read that treats only byte 1 as true.
        dest.writeByte(suspended ? (byte) 1 : (byte) 0);
        // A null suspension type writes null, and getTypeByRawValue reads that back as UNKNOWN.
        dest.writeString(suspensionType != null ? suspensionType.rawValue : null);
    }

    /**
     * Mirrors writeToParcel step for step; each read must match the type and position of its
     * write. title and coPayDollarValue stay null here.
     */
    protected Subscription(Parcel in) {
        this.id = in.readInt();
        this.accountCredits = in.readInt();

        // Reads the presence flag first; only when it is non-zero does an int follow for this
        // field.
        if (in.readByte() == 0) {
            this.buyerAgentId = null;
        } else {
            this.buyerAgentId = in.readInt();
        }

        if (in.readByte() == 0) {
            this.buyerSubscriptionId = null;
        } else {
            this.buyerSubscriptionId = in.readInt();
        }

        this.cancelReason = in.readString();
        // Turns the long written by calendarToParcelableTimestamp back into a Calendar for this
        // date.
        this.closingDate = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        this.copay = in.readInt();
        this.discountAmount = in.readInt();
        this.discountPercent = in.readInt();
        this.endDate = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        // The class loader lets readValue build the nested object that writeValue tagged; the cast
        // must match the type written.
        this.serviceContractPayment = (ServiceContractPayment) in.readValue(ServiceContractPayment.class.getClassLoader());
        this.lastServiceRefresh = CalendarUtils.parcelableTimestampToCalendar(in.readLong());

        if (in.readByte() == 0) {
            this.listingAgentId = null;
        } else {
            this.listingAgentId = in.readInt();
        }

        this.market = in.readString();
        // Restores the enum from the raw string written earlier; PaymentStatus on the next line
        // does the same for its own field.
        this.paymentMethod = PaymentMethod.getMethodByRawValue(in.readString());
        this.paymentStatus = PaymentStatus.getStatusByRawValue(in.readString());
        this.periodEnd = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        this.periodStart = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        this.plan = (SubscriptionPlan) in.readValue(SubscriptionPlan.class.getClassLoader());
        this.property = (SubscriptionProperty) in.readValue(SubscriptionProperty.class.getClassLoader());
        this.secondaryContact = (Contact) in.readValue(Contact.class.getClassLoader());

        if (in.readByte() == 0) {
            this.sellerSubscriptionId = null;
        } else {
            this.sellerSubscriptionId = in.readInt();
        }

        this.startDate = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        // An empty or null string becomes UNKNOWN, and so does any string that matches no
        // constant.
        this.status = SubscriptionStatus.getStatusByRawValue(in.readString());
        this.stripeSubscriptionId = in.readString();
        this.subscriber = (Subscriber) in.readValue(Subscriber.class.getClassLoader());
        this.subscriptionNumber = in.readString();
        this.timezone = in.readString();
        this.tocVersion = in.readString();
        this.waitingPeriod = in.readInt();
        this.createdAt = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        this.updatedAt = CalendarUtils.parcelableTimestampToCalendar(in.readLong());

        if (in.readByte() == 0) {
            this.subscriberCreditCardId = null;
        } else {
            this.subscriberCreditCardId = in.readInt();
        }

        // Any byte other than 1 gives false.
        this.suspended = in.readByte() == 1;
        this.suspensionType = SuspensionType.getTypeByRawValue(in.readString());
    }

}
