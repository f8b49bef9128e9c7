/*
 * Models one failed payment: an id, a description, an int amount and a separate failed-payment
 * description. getShortDescription derives a shorter label from description and caches it in a
 * transient field. The cached label is left out of the parcel and rebuilt on demand.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FailedPayment implements Parcelable {

    private int id;
    private String description;
    private int amount;

    /**
     * Transient, so Moshi skips it. writeToParcel also skips it, so a restored instance recomputes
     * it on the first call.
     */
    private transient String shortDescription;
    private String failedPaymentDescription;

    public FailedPayment() {
        // default constructor
    }

    /**
     * Returns the text before the first colon, for example "Card declined: insufficient funds"
     * gives "Card declined". With no colon, the whole description is returned. Once a non-empty
     * value is cached it is not recomputed, even if setDescription changes description later. A
     * null or empty description leaves the cache unset and returns null.
     */
    public String getShortDescription() {
        if (TextUtils.isEmpty(shortDescription) && !TextUtils.isEmpty(description)) {
            shortDescription = description.split(":")[0];
        }
        return shortDescription;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getFailedPaymentDescription() {
        return failedPaymentDescription;
    }

    public void setFailedPaymentDescription(String failedPaymentDescription) {
        this.failedPaymentDescription = failedPaymentDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, description, amount and failedPaymentDescription; the protected Parcel
     * constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        dest.writeInt(this.amount);
        dest.writeString(this.failedPaymentDescription);
    }

    protected FailedPayment(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        this.amount = in.readInt();
        this.failedPaymentDescription = in.readString();
    }

    public static final Parcelable.Creator<FailedPayment> CREATOR = new Parcelable.Creator<FailedPayment>() {
        @Override
        public FailedPayment createFromParcel(Parcel source) {
            return new FailedPayment(source);
        }

        @Override
        public FailedPayment[] newArray(int size) {
            return new FailedPayment[size];
        }
    };
}
