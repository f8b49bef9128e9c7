/*
 * Bundles the lists of product brands and product problems, and writes them to an Android Parcel
 * and rebuilds them from one.
 */
package com.lorrenix.subscriber.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.entities.ProductBrand;
import com.lorrenix.subscriber.entities.ProductProblem;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsResponse implements Parcelable {

    private List<ProductBrand> brands;
    private List<ProductProblem> problems;

    public List<ProductBrand> getBrands() {
        return brands;
    }

    public void setBrands(List<ProductBrand> brands) {
        this.brands = brands;
    }

    public List<ProductProblem> getProblems() {
        return problems;
    }

    public void setProblems(List<ProductProblem> problems) {
        this.problems = problems;
    }

    //region Parcelable
    protected ProductDetailsResponse(Parcel in) {
        // The order must mirror writeToParcel exactly: the brands flag and list come first, then
        // the problems flag and list. Swapping them would read one list's data as the other.
        if (in.readByte() == 0x01) {
            brands = new ArrayList<ProductBrand>();
            // The ProductBrand class loader lets readList recreate the parcelled brand elements.
            in.readList(brands, ProductBrand.class.getClassLoader());
        } else {
            brands = null;
        }
        if (in.readByte() == 0x01) {
            problems = new ArrayList<ProductProblem>();
            in.readList(problems, ProductProblem.class.getClassLoader());
        } else {
            problems = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte comes before each list so that a null list comes back null rather than
        // empty. An empty list writes 0x01 and is restored as an empty ArrayList.
        if (brands == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(brands);
        }
        if (problems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(problems);
        }
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    /**
     * Static CREATOR through which Android rebuilds single instances and arrays of them.
     */
    public static final Parcelable.Creator<ProductDetailsResponse> CREATOR = new Parcelable.Creator<ProductDetailsResponse>() {
        @Override
        public ProductDetailsResponse createFromParcel(Parcel in) {
            return new ProductDetailsResponse(in);
        }

        @Override
        public ProductDetailsResponse[] newArray(int size) {
            return new ProductDetailsResponse[size];
        }
    };
    //endregion
}
