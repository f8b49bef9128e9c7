package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorrenix.subscriber.utils.StringUtil;

/**
 * A contact person of a property or subscription. Also sent as the body that sets a
 * subscription's secondary contact, where an empty Contact removes it.
 */
public class Contact implements Parcelable {

    private String firstName;
    private String lastName;
    private String phone;
    private String email;

    public Contact() {
    }

    /**
     * True when no field has text.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(firstName)
                && TextUtils.isEmpty(lastName)
                && TextUtils.isEmpty(phone)
                && TextUtils.isEmpty(email);
    }

    /**
     * The name, the formatted phone and the email, one per line; missing parts are skipped.
     */
    @Override
    public String toString() {
        return StringUtil.stringAppender("\n", null,
                StringUtil.stringAppender(" ", null, firstName, lastName),
                StringUtil.formatPhoneNumber(phone),
                email);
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    protected Contact(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
