/*
 * Models the property a subscription covers and parcels it alongside a Subscription. Its toString
 * supplies the fallback label that Subscription.toString uses when no title is set. writeToParcel
 * and the Parcel constructor must keep one shared field order. Nested address and contact objects
 * travel through writeValue and readValue, optional counts and ids through a presence byte, and
 * the boolean as a single byte.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no equals or hashCode of its own, so two instances compare by identity only.
 */
public class SubscriptionProperty implements Parcelable {

    private int id;

    private Address address;

    private Contact contact;

    private String propertyNumber;

    private String realtyTracPropertyId;

    /**
     * Boxed so an unknown size is null instead of 0; parceled with a presence byte before the int.
     */
    private Integer squareFeet;

    /**
     * Optional link to a subscription id; null when absent, and parceled like squareFeet.
     */
    private Integer currentSubscriptionId;

    /**
     * Optional link to a further subscription id, encoded the same way as currentSubscriptionId.
     */
    private Integer nextSubscriptionId;

    private String timezone;

    /**
     * Parceled as a byte, 1 for true and 0 for false.
     */
    private boolean isInspectionProtected;

    public SubscriptionProperty() {
    }

    @Override
    public String toString() {
        // Uses the address text when an address is set, otherwise the default object text.
        return address != null ? address.toString() : super.toString();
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

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public void setPropertyNumber(String propertyNumber) {
        this.propertyNumber = propertyNumber;
    }

    public String getRealtyTracPropertyId() {
        return realtyTracPropertyId;
    }

    public void setRealtyTracPropertyId(String realtyTracPropertyId) {
        this.realtyTracPropertyId = realtyTracPropertyId;
    }

    public Integer getSquareFeet() {
        return squareFeet;
    }

    public void setSquareFeet(Integer squareFeet) {
        this.squareFeet = squareFeet;
    }

    public Integer getCurrentSubscriptionId() {
        return currentSubscriptionId;
    }

    public void setCurrentSubscriptionId(Integer currentSubscriptionId) {
        this.currentSubscriptionId = currentSubscriptionId;
    }

    public Integer getNextSubscriptionId() {
        return nextSubscriptionId;
    }

    public void setNextSubscriptionId(Integer nextSubscriptionId) {
        this.nextSubscriptionId = nextSubscriptionId;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isInspectionProtected() {
        return isInspectionProtected;
    }

    /**
     * The setter drops the "is" prefix of the field name.
     */
    public void setInspectionProtected(boolean isInspectionProtected) {
        this.isInspectionProtected = isInspectionProtected;
    }

    /*
    Parcelable implementation
     */

    public static final Creator<SubscriptionProperty> CREATOR = new Creator<SubscriptionProperty>() {
        @Override
        public SubscriptionProperty createFromParcel(Parcel in) {
            // Hands off to the Parcel constructor, which expects the layout produced by
            // writeToParcel.
            return new SubscriptionProperty(in);
        }

        @Override
        public SubscriptionProperty[] newArray(int size) {
            // Returns an array of nulls of the given size for the framework to fill.
            return new SubscriptionProperty[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero signals that no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel layout and must match the reads in the Parcel constructor
        // exactly.
        dest.writeInt(this.id);
        // writeValue also accepts null, so a missing address or contact is carried through and
        // read back as null.
        dest.writeValue(this.address);
        dest.writeValue(this.contact);
        dest.writeString(this.propertyNumber);
        dest.writeString(this.realtyTracPropertyId);

        // Presence flag then value: squareFeet 1500 writes byte 1 then int 1500, and null writes
        // only byte 0; the next two ids follow the same scheme.
        if (this.squareFeet == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.squareFeet);
        }

        if (this.currentSubscriptionId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.currentSubscriptionId);
        }

        if (this.nextSubscriptionId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.nextSubscriptionId);
        }

        dest.writeString(this.timezone);
        // Stored as 1 or 0 and read back by comparing with 1.
        dest.writeByte((byte) (this.isInspectionProtected ? 1 : 0));
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; the class loaders let readValue
     * rebuild the nested Address and Contact.
     */
    protected SubscriptionProperty(Parcel in) {
        this.id = in.readInt();
        this.address = (Address) in.readValue(Address.class.getClassLoader());
        this.contact = (Contact) in.readValue(Contact.class.getClassLoader());
        this.propertyNumber = in.readString();
        this.realtyTracPropertyId = in.readString();

        // A zero flag means null was written and no int follows, so nothing more is read for this
        // field.
        if (in.readByte() == 0) {
            this.squareFeet = null;
        } else {
            this.squareFeet = in.readInt();
        }

        if (in.readByte() == 0) {
            this.currentSubscriptionId = null;
        } else {
            this.currentSubscriptionId = in.readInt();
        }

        if (in.readByte() == 0) {
            this.nextSubscriptionId = null;
        } else {
            this.nextSubscriptionId = in.readInt();
        }

        this.timezone = in.readString();
        // Only byte 1 restores true.
        this.isInspectionProtected = in.readByte() == 1;
    }

}
