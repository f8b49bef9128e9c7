/*
 * Holds one labelled amount of a payment breakdown and derives display hints from its label:
 * whether to show it bold, whether to put a minus sign in front, and a renamed label for
 * concessions. The minus sign comes from the label when formatting, not from the sign of the
 * stored amount. Instances pass between Android components as a Parcelable, writing id, label and
 * amount in a fixed order that the parcel constructor reads back in the same order.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.StringUtil;

public class PaymentLineItem implements Parcelable {
    public static final String DISCOUNT = "Discount";
    public static final String CHARGE_TO_CUSTOMER = "Charge to Customer";
    public static final String AMOUNT_DUE = "Amount Due";

    /**
     * Matched by exact, case-sensitive comparison in containsItem, so a label such as "subtotal"
     * is not bold.
     */
    private static final String[] BOLD_ITEMS = new String[]{
            "Subtotal", "Fix", AMOUNT_DUE, CHARGE_TO_CUSTOMER
    };
    /**
     * Labels whose formatted amount gets a leading minus sign; "Concession" is listed here and is
     * also relabelled by getLabel.
     */
    private static final String[] NEGATIVE_ITEMS = new String[]{
            "Concession", "Discounts", "Service Rewards", "Maintenance Rewards",
            "Account Credits", "Covered Amount"
    };

    private int id;
    private String label;
    private int amount;

    public PaymentLineItem() {
    }

    public boolean isBoldItem() {
        return containsItem(BOLD_ITEMS);
    }

    public boolean isNegativeItem() {
        return containsItem(NEGATIVE_ITEMS);
    }

    public boolean isCoPay() {
        return "Copay".equalsIgnoreCase(label);
    }

    public boolean isOutOfPocket() {
        return "OutOfPocket".equalsIgnoreCase(label);
    }

    private boolean isConcession() {
        return "Concession".equalsIgnoreCase(label);
    }

    /**
     * Compares with item.equals(label), so a null label returns false instead of throwing.
     */
    private boolean containsItem(String[] items) {
        for (String item : items) {
            if (item.equals(label)) {
                return true;
            }
        }
        return false;
    }

    public String getFormattedAmount() {
        return (isNegativeItem() ? "-" : "") + StringUtil.formatDollarValue(amount);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        // A label of "Concession" in any letter case is shown as DISCOUNT; every other label, null
        // included, is returned unchanged.
        return isConcession() ? DISCOUNT : label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.label);
        parcel.writeInt(this.amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected PaymentLineItem(final Parcel parcel) {
        this.id = parcel.readInt();
        this.label = parcel.readString();
        this.amount = parcel.readInt();
    }

    public static final Creator<PaymentLineItem> CREATOR
            = new Creator<PaymentLineItem>() {
        @Override
        public PaymentLineItem createFromParcel(final Parcel parcel) {
            return new PaymentLineItem(parcel);
        }

        @Override
        public PaymentLineItem[] newArray(final int i) {
            return new PaymentLineItem[i];
        }
    };
}
