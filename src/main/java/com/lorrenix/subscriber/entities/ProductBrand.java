package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A brand offered for a product.
 * Equality uses id alone, so a saved choice is found again in a freshly loaded list. toString is
 * the label a spinner shows.
 */
public class ProductBrand implements Parcelable {

    private int id;
    private String name;

    public ProductBrand() {
    }

    public ProductBrand(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProductBrand) {
            return ((ProductBrand) obj).id == id;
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

    protected ProductBrand(Parcel in) {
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

    public static final Creator<ProductBrand> CREATOR = new Creator<ProductBrand>() {
        @Override
        public ProductBrand createFromParcel(Parcel in) {
            return new ProductBrand(in);
        }

        @Override
        public ProductBrand[] newArray(int size) {
            return new ProductBrand[size];
        }
    };
}
