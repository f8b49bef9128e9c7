/*
 * Holds a service provider's profile, review details, rating and creation time, and passes it
 * between Android components as a Parcelable. Most fields are read-only here; only logo URL,
 * review source and review comment have setters. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them, since a Parcel carries no field names.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.CalendarUtils;

import java.util.Calendar;

public class Servicer implements Parcelable {
    private int id;
    private String name;
    private String logoUrl;
    private String phone;
    private String website;
    /**
     * Boxed so a missing year can stay null; it is parcelled with writeValue, which also records a
     * null.
     */
    private Integer yearEstablished;
    private String reviewSource;
    private String reviewSourceOther;
    private String reviewComment;
    /**
     * Also boxed and nullable, and parcelled the same way as yearEstablished.
     */
    private Float rating;
    private Calendar createdAt;

    private Endorsements endorsements;

    public Servicer() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String value) {
        this.logoUrl = value;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public Integer getYearEstablished() {
        return yearEstablished;
    }

    public String getReviewSource() {
        return reviewSource;
    }

    public String getReviewSourceOther() {
        return reviewSourceOther;
    }

    public String getReviewComment() {
        return reviewComment;
    }

    public void setReviewComment(String value) {
        this.reviewComment = value;
    }

    public void setReviewSource(String value) {
        this.reviewSource = value;
    }

    public Float getRating() {
        return rating;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public Endorsements getEndorsements() {
        return endorsements;
    }

    //Parcelable methods
    protected Servicer(final Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.logoUrl = in.readString();
        this.phone = in.readString();
        this.website = in.readString();
        // readValue gives back null when writeValue stored null, so an absent year comes back as
        // absent rather than as 0.
        this.yearEstablished = (Integer) in.readValue(Integer.class.getClassLoader());
        this.reviewSource = in.readString();
        this.reviewSourceOther = in.readString();
        this.reviewComment = in.readString();
        this.rating = (Float) in.readValue(Float.class.getClassLoader());
        // The calendar travels as one long made by CalendarUtils.calendarToParcelableTimestamp and
        // is rebuilt with its counterpart, so the two helpers must stay inverse to each other.
        this.createdAt = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, name, logo URL, phone, website, year, review source, other review
        // source, review comment, rating, created time; any added field needs the same slot in the
        // parcel constructor.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.logoUrl);
        dest.writeString(this.phone);
        dest.writeString(this.website);
        dest.writeValue(this.yearEstablished);
        dest.writeString(this.reviewSource);
        dest.writeString(this.reviewSourceOther);
        dest.writeString(this.reviewComment);
        dest.writeValue(this.rating);
        dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(this.createdAt));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild Servicer objects and arrays from a Parcel.
     */
    public static final Creator<Servicer> CREATOR = new Creator<Servicer>() {
        @Override
        public Servicer createFromParcel(Parcel source) {
            return new Servicer(source);
        }

        @Override
        public Servicer[] newArray(int size) {
            return new Servicer[size];
        }
    };
}
