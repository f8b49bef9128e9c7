package com.lorrenix.subscriber.entities;

import android.os.Parcel;

import com.lorrenix.subscriber.entities.responses.ProductDetailsResponse;

/**
 * An appliance product of the catalogue.
 */
public class Product extends NamedEntity {

    /**
     * Details loaded on demand and kept on the product. Not part of the JSON nor of the parcel.
     */
    private transient ProductDetailsResponse detailsResponse;

    public Product(int id, String name) {
        super(id, name);
    }

    public ProductDetailsResponse getDetailsResponse() {
        return detailsResponse;
    }

    public void setDetailsResponse(ProductDetailsResponse detailsResponse) {
        this.detailsResponse = detailsResponse;
    }

    protected Product(Parcel in) {
        super(in);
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
