/*
 * A stored payment card, filled from JSON by Moshi, where the "brand" and "last4" keys map to the
 * type and lastFour fields, and passed between components as a Parcelable. Two cards are equal
 * when their ids match, whatever their other fields. Display helpers build a masked number and a
 * short expiry text, and isExpired parses the string month and year against the current time.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.squareup.moshi.Json;

import java.util.Calendar;
import java.util.Objects;

import timber.log.Timber;

public class CreditCard implements Parcelable {
    public static final int STATUS_OK_CARD = 1;
    public static final int STATUS_EXPIRED_CARD = 2;
    public static final int STATUS_NO_CARD_ATTACHED = 3;

    private int id;
    @Json(name = "brand")
    private CreditCardType creditCardType;
    @Json(name = "last4")
    private String lastFour;
    private String expMonth;
    private String expYear;
    private boolean deleted;
    private boolean invalid;

    @Override
    public String toString() {
        return getHiddenNumber() + " (" + getExpDate() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreditCard that = (CreditCard) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * True only when the id is 0, the digit and expiry strings are all empty, and the type is
     * exactly UNKNOWN. A card with a null type is never empty.
     */
    public boolean isEmpty() {
        return id == 0 && TextUtils.isEmpty(lastFour) && TextUtils.isEmpty(expMonth)
                && TextUtils.isEmpty(expYear) && creditCardType == CreditCardType.UNKNOWN;
    }

    /**
     * Builds a calendar at the current day and time, then moves it to the card's year and month.
     * The month is converted to zero-based, so "3" becomes index 2, March. The card counts as
     * expired when that instant is before now. For example, an earlier month in the current year
     * is expired, and the current month is not.
     */
    public boolean isExpired() {
        try {
            final Calendar now = Calendar.getInstance();

            final Calendar expCal = Calendar.getInstance();
            expCal.set(Calendar.YEAR, Integer.parseInt(expYear));
            expCal.set(Calendar.MONTH, Integer.parseInt(expMonth) - 1);

            if (expCal.before(now)) {
                return true;
            }

        } catch (NumberFormatException e) {
            // A non-numeric or null month or year ends up here, so such a card reports not
            // expired.
            Timber.e(e);
        }

        return false;
    }

    public String getHiddenNumber() {
        return "••••" + " " + lastFour;
    }

    public String getExpDate() {
        // Gives "month/yy" when both parts are present, and "" otherwise. The year is cut to its
        // last two characters, so a four-digit year keeps its final two digits, while a
        // one-character year such as "5" is kept whole, giving "7/5" for month "7".
        return !TextUtils.isEmpty(expMonth) && !TextUtils.isEmpty(expYear) ? (expMonth + "/" + expYear.substring(Math.max(0, expYear.length() - 2))) : "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CreditCardType getCreditCardType() {
        return creditCardType;
    }

    public void setCreditCardType(CreditCardType creditCardType) {
        this.creditCardType = creditCardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    protected CreditCard(Parcel in) {
        id = in.readInt();
        // A null or unrecognised raw value comes back as CreditCardType.UNKNOWN, so a null type
        // written by writeToParcel is read back as UNKNOWN.
        creditCardType = CreditCardType.getTypeByRawValue(in.readString());
        lastFour = in.readString();
        expMonth = in.readString();
        expYear = in.readString();
        // The booleans travel as bytes: 1 means true, and any other value means false.
        deleted = in.readByte() == 1;
        invalid = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // The type is written as its raw string, or null when unset. The read order is id, type,
        // last four, month, year, deleted, invalid.
        dest.writeString(creditCardType == null ? null : creditCardType.rawValue);
        dest.writeString(lastFour);
        dest.writeString(expMonth);
        dest.writeString(expYear);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (invalid ? 1 : 0));
    }

    /**
     * Android uses this creator to rebuild cards, and card arrays, from a parcel.
     */
    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
