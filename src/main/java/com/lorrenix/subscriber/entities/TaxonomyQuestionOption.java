package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a spinner-type taxonomy question. Equality uses id alone, so an option rebuilt
 * from a saved answer selects the loaded one. toString is the label a spinner shows.
 */
public class TaxonomyQuestionOption implements Parcelable {

    private int id;
    private String value;

    public TaxonomyQuestionOption() {
    }

    /**
     * A null id (an answer without an option id) becomes 0, which matches no real option.
     */
    public TaxonomyQuestionOption(Integer id, String value) {
        this.id = id != null ? id : 0;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaxonomyQuestionOption) {
            return ((TaxonomyQuestionOption) obj).id == id;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return value;
    }

    public int getId() {
        return id;
    }

    protected TaxonomyQuestionOption(Parcel in) {
        id = in.readInt();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaxonomyQuestionOption> CREATOR = new Creator<TaxonomyQuestionOption>() {
        @Override
        public TaxonomyQuestionOption createFromParcel(Parcel in) {
            return new TaxonomyQuestionOption(in);
        }

        @Override
        public TaxonomyQuestionOption[] newArray(int size) {
            return new TaxonomyQuestionOption[size];
        }
    };
}
