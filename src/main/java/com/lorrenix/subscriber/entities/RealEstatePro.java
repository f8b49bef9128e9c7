/*
 * Carries a real estate professional's contact details and company between screens. Every field is
 * a plain string except company, a nested Parcelable. The parcel constructor reads the ten fields
 * in the order writeToParcel writes them, and Company is parceled inside through readParcelable
 * and writeParcelable. getFullName combines the two name parts for display, and the other getters
 * return the stored values unchanged.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A real estate professional linked to the subscriber (e.g. the realtor), with the company they
 * work for. Passed to RealtorActivity as a Parcelable extra.
 */
public class RealEstatePro implements Parcelable {

    private String firstName;
    private String lastName;
    private String avatarUrl;
    private String phone;
    private String email;
    private String website;
    private String facebookUrl;
    private String linkedInUrl;
    private String twitterUrl;
    private Company company;

    public RealEstatePro() {
    }

    /**
     * First and last name separated by a space; a missing part is skipped.
     */
    public String getFullName() {
        // Worked cases: "Ann" and "Lee" give "Ann Lee", null and "Lee" give "Lee", and "Ann" and
        // null give "Ann". When both parts are null the result is null.
        if (firstName == null) {
            return lastName;
        }
        return lastName == null ? firstName : firstName + " " + lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * The nine strings must be read in the order writeToParcel wrote them. A new field has to go
     * at the same position on both sides.
     */
    protected RealEstatePro(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        avatarUrl = in.readString();
        phone = in.readString();
        email = in.readString();
        website = in.readString();
        facebookUrl = in.readString();
        linkedInUrl = in.readString();
        twitterUrl = in.readString();
        // Company's class loader is passed so the nested Company can be found through its CREATOR.
        // A company written as null by writeParcelable reads back as null.
        company = in.readParcelable(Company.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(avatarUrl);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(website);
        dest.writeString(facebookUrl);
        dest.writeString(linkedInUrl);
        dest.writeString(twitterUrl);
        // Written last, after the strings, to match the read in the parcel constructor. The flags
        // are passed on to the company.
        dest.writeParcelable(company, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RealEstatePro> CREATOR = new Creator<RealEstatePro>() {
        @Override
        public RealEstatePro createFromParcel(Parcel in) {
            return new RealEstatePro(in);
        }

        @Override
        public RealEstatePro[] newArray(int size) {
            return new RealEstatePro[size];
        }
    };

    /**
     * The company of a real estate professional.
     */
    public static class Company implements Parcelable {

        private String name;

        public Company() {
        }

        public String getName() {
            return name;
        }

        /**
         * Only the name is parceled, so this single read mirrors the single writeString.
         */
        protected Company(Parcel in) {
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Company> CREATOR = new Creator<Company>() {
            @Override
            public Company createFromParcel(Parcel in) {
                return new Company(in);
            }

            @Override
            public Company[] newArray(int size) {
                return new Company[size];
            }
        };
    }
}
