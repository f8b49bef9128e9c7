/*
 * Holds a payment's total as an int, the card on file, and line items grouped as a list of lists.
 * getTotalFormatted hands the raw total to StringUtil.formatDollarValue. Parcelling writes the
 * number of groups followed by each group, and the reader rebuilds one list per counted group.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class PaymentDetails implements Parcelable {

    private int customerTotal;
    private CreditCard cardOnFile;

    /**
     * Outer list of groups, each an inner list of PaymentLineItem; the parcel format keeps this
     * grouping.
     */
    private List<List<PaymentLineItem>> lineItems;

    public PaymentDetails() {
        // default constructor
    }

    public String getTotalFormatted() {
        return StringUtil.formatDollarValue(customerTotal);
    }

    public int getCustomerTotal() {
        return customerTotal;
    }

    public void setCustomerTotal(int customerTotal) {
        this.customerTotal = customerTotal;
    }

    public CreditCard getCardOnFile() {
        return cardOnFile;
    }

    public void setCardOnFile(CreditCard cardOnFile) {
        this.cardOnFile = cardOnFile;
    }

    public List<List<PaymentLineItem>> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<List<PaymentLineItem>> lineItems) {
        this.lineItems = lineItems;
    }

    /**
     * Reads the total, the card and then the group count. A count of 0 leaves lineItems null, so
     * an empty outer list written by writeToParcel comes back as null, not as an empty list.
     */
    protected PaymentDetails(Parcel in) {
        customerTotal = in.readInt();
        // readValue matches the writeValue call and restores a null card as null.
        cardOnFile = (CreditCard) in.readValue(CreditCard.class.getClassLoader());
        int numItems = in.readInt();
        if (numItems > 0) {
            lineItems = new ArrayList<>();
            for (int i = 0; i < numItems; i++) {
                List<PaymentLineItem> items = new ArrayList<>();
                // readList appends into the fresh list it is given, using the PaymentLineItem
                // class loader for the elements.
                in.readList(items, PaymentLineItem.class.getClassLoader());
                lineItems.add(items);
            }
        } else {
            lineItems = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(customerTotal);
        dest.writeValue(cardOnFile);
        // When Util.isListEmpty reports the outer list as empty, only a 0 count is written and no
        // groups follow, which the reader turns into null.
        if (Util.isListEmpty(lineItems)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(lineItems.size());
            for (List<PaymentLineItem> item : lineItems) {
                // One writeList per group, in order, so the reader's loop of numItems readList
                // calls consumes them one for one.
                dest.writeList(item);
            }
        }
    }

    public static final Creator<PaymentDetails> CREATOR = new Creator<PaymentDetails>() {
        @Override
        public PaymentDetails createFromParcel(Parcel in) {
            return new PaymentDetails(in);
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            return new PaymentDetails[size];
        }
    };
}
