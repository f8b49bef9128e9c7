package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A known problem of a product.
 * Equality uses id alone, so a saved choice is found again in a freshly loaded list. toString is
 * the label a spinner shows.
 */
public class ProductProblem implements Parcelable {

    private int id;
    private String name;

    public ProductProblem() {
    }

    public ProductProblem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProductProblem) {
            return ((ProductProblem) obj).id == id;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getId() {
        return id;
    }

    protected ProductProblem(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductProblem> CREATOR = new Creator<ProductProblem>() {
        @Override
        public ProductProblem createFromParcel(Parcel in) {
            return new ProductProblem(in);
        }

        @Override
        public ProductProblem[] newArray(int size) {
            return new ProductProblem[size];
        }
    };
}
