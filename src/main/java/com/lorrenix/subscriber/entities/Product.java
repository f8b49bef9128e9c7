package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.entities.responses.ProductDetailsResponse;

/**
 * An appliance product of the catalogue.
 * Equality uses id alone, so a saved choice is found again in a freshly loaded list. toString is
 * the label a spinner shows.
 */
public class Product implements Parcelable {

    private int id;
    private String name;

    /**
     * Details loaded on demand and kept on the product. Not part of the JSON nor of the parcel.
     */
    private transient ProductDetailsResponse detailsResponse;

    public Product() {
    }

    public Product(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Product) {
            return ((Product) obj).id == id;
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

    public ProductDetailsResponse getDetailsResponse() {
        return detailsResponse;
    }

    public void setDetailsResponse(ProductDetailsResponse detailsResponse) {
        this.detailsResponse = detailsResponse;
    }

    protected Product(Parcel in) {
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

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
