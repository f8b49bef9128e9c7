/*
 * A brand item for a name picker. It inherits id and name storage, id-based equality and the
 * parcel format from NamedEntity, and CREATOR rebuilds it through the parcel constructor.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;

/**
 * A brand offered for a product.
 */
public class ProductBrand extends NamedEntity {

    public ProductBrand(int id, String name) {
        super(id, name);
    }

    protected ProductBrand(Parcel in) {
        super(in);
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
