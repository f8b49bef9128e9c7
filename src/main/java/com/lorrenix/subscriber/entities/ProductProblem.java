/*
 * A product problem that pickers list by name. NamedEntity supplies the id, the name, equality by
 * class and id, and the parcel format, so a ProductProblem never equals a ProductBrand with the
 * same id.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;

/**
 * A known problem of a product.
 */
public class ProductProblem extends NamedEntity {

    public ProductProblem(int id, String name) {
        super(id, name);
    }

    protected ProductProblem(Parcel in) {
        super(in);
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
