/*
 * Holds a subscriber's account profile, reward and credit balances, referral data and timestamps,
 * and moves it between Android components as a Parcelable. Profile edits arrive through
 * updateFields, which overwrites only name and phone. Nullable Integer fields are parcelled with a
 * one-byte presence flag ahead of the value, and the parcel constructor must read every field in
 * the exact order writeToParcel writes it.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.entities.requests.UpdateProfileRequest;
import com.lorrenix.subscriber.utils.CalendarUtils;
import com.lorrenix.subscriber.utils.StringUtil;

import java.util.Calendar;

public class Subscriber implements Parcelable {
    private int id;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private Integer accountCredits;
    private Integer bonusRewardsAdded;
    private Integer bonusServiceRewards;
    private String market;
    private String notes;
    private String oldReferralCode;
    private String refereeLandingPage;
    private String referralCode;
    private String source;
    private String stripeCustomerId;
    private String subscriberNumber;
    private Integer subscriptionId;
    /**
     * Primitive, so it defaults to false and is parcelled as a single byte.
     */
    private boolean activitySurveyShown;
    private Calendar createdAt;
    private Calendar updatedAt;

    /**
     * Joins the full name and the phone formatted by StringUtil.formatPhoneNumber, with a newline
     * as the separator.
     */
    @Override
    public String toString() {
        return StringUtil.stringAppender("\n", null,
                getFullName(),
                StringUtil.formatPhoneNumber(phone));
    }

    /**
     * Copies first name, last name and phone from the request, null values included; email,
     * balances and every other field keep their current values.
     */
    public void updateFields(final UpdateProfileRequest request) {
        this.firstName = request.getFirstName();
        this.lastName = request.getLastName();
        this.phone = request.getPhone();
    }

    /**
     * Plain concatenation with one space, so a null part shows as the text "null": firstName "A"
     * with lastName null gives "A null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * A null balance reads as 0, so callers get a primitive int; getBonusRewardsAdded, by
     * contrast, returns a possibly null Integer.
     */
    public int getAccountCredits() {
        return accountCredits != null ? accountCredits : 0;
    }

    public void setAccountCredits(Integer accountCredits) {
        this.accountCredits = accountCredits;
    }

    public Integer getBonusRewardsAdded() {
        return bonusRewardsAdded;
    }

    public void setBonusRewardsAdded(Integer bonusRewardsAdded) {
        this.bonusRewardsAdded = bonusRewardsAdded;
    }

    /**
     * Same null-to-0 rule as getAccountCredits.
     */
    public int getBonusServiceRewards() {
        return bonusServiceRewards != null ? bonusServiceRewards : 0;
    }

    public void setBonusServiceRewards(Integer bonusServiceRewards) {
        this.bonusServiceRewards = bonusServiceRewards;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getOldReferralCode() {
        return oldReferralCode;
    }

    public void setOldReferralCode(String oldReferralCode) {
        this.oldReferralCode = oldReferralCode;
    }

    public String getRefereeLandingPage() {
        return refereeLandingPage;
    }

    public void setRefereeLandingPage(String refereeLandingPage) {
        this.refereeLandingPage = refereeLandingPage;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        this.stripeCustomerId = stripeCustomerId;
    }

    public String getSubscriberNumber() {
        return subscriberNumber;
    }

    public void setSubscriberNumber(String subscriberNumber) {
        this.subscriberNumber = subscriberNumber;
    }

    public Integer getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Integer subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean isActivitySurveyShown() {
        return activitySurveyShown;
    }

    public void setActivitySurveyShown(boolean activitySurveyShown) {
        this.activitySurveyShown = activitySurveyShown;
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

    /**
     * Reads fields in the same order writeToParcel writes them; a change to one side must be
     * mirrored in the other, or every later field is read from the wrong bytes.
     */
    protected Subscriber(Parcel in) {
        id = in.readInt();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        // A flag byte of 0 means the value was null and no int follows; otherwise the int comes
        // next, so a flag of 1 followed by the int 25 restores accountCredits as 25.
        accountCredits = in.readByte() == 0 ? null : in.readInt();
        bonusRewardsAdded = in.readByte() == 0 ? null : in.readInt();
        bonusServiceRewards = in.readByte() == 0 ? null : in.readInt();
        market = in.readString();
        notes = in.readString();
        oldReferralCode = in.readString();
        refereeLandingPage = in.readString();
        referralCode = in.readString();
        source = in.readString();
        stripeCustomerId = in.readString();
        subscriberNumber = in.readString();
        subscriptionId = in.readByte() == 0 ? null : in.readInt();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        activitySurveyShown = in.readByte() != 0;
        // Both calendars are rebuilt from longs through CalendarUtils, createdAt first, then
        // updatedAt.
        createdAt = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
        updatedAt = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        // Presence flag for the nullable Integer: a lone 0 for null, or 1 followed by the value,
        // which the constructor checks before reading an int.
        if (accountCredits == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(accountCredits);
        }
        if (bonusRewardsAdded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(bonusRewardsAdded);
        }
        if (bonusServiceRewards == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(bonusServiceRewards);
        }
        dest.writeString(market);
        dest.writeString(notes);
        dest.writeString(oldReferralCode);
        dest.writeString(refereeLandingPage);
        dest.writeString(referralCode);
        dest.writeString(source);
        dest.writeString(stripeCustomerId);
        dest.writeString(subscriberNumber);
        // subscriptionId comes after the strings and uses the same flag scheme as the three
        // balance fields above.
        if (subscriptionId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(subscriptionId);
        }
        dest.writeByte((byte) (activitySurveyShown ? 1 : 0));
        // CalendarUtils turns each calendar into one long, which parcelableTimestampToCalendar
        // turns back when reading.
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(createdAt));
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(updatedAt));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild Subscriber objects and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<Subscriber> CREATOR = new Creator<Subscriber>() {
        @Override
        public Subscriber createFromParcel(Parcel in) {
            return new Subscriber(in);
        }

        @Override
        public Subscriber[] newArray(int size) {
            return new Subscriber[size];
        }
    };
}
