package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A problem offered for a taxonomy node. Some problems ask the subscriber to describe it in free
 * text. Equality uses id alone, so a saved choice is found again in the spinner. toString is the
 * label a spinner shows.
 */
public class TaxonomyProblem implements Parcelable {

    private int id;
    private String description;
    private boolean freeTextInputRequired;

    public TaxonomyProblem() {
    }

    public TaxonomyProblem(int id, String description) {
        this.id = id;
        this.description = description;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaxonomyProblem) {
            return ((TaxonomyProblem) obj).id == id;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFreeTextInputRequired() {
        return freeTextInputRequired;
    }

    protected TaxonomyProblem(Parcel in) {
        id = in.readInt();
        description = in.readString();
        freeTextInputRequired = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeByte((byte) (freeTextInputRequired ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaxonomyProblem> CREATOR = new Creator<TaxonomyProblem>() {
        @Override
        public TaxonomyProblem createFromParcel(Parcel in) {
            return new TaxonomyProblem(in);
        }

        @Override
        public TaxonomyProblem[] newArray(int size) {
            return new TaxonomyProblem[size];
        }
    };
}
