/*
 * Immutable pair of a model type and a serial id, read only from a Parcel. Both final fields are
 * assigned once in the protected constructor. toString renders both values in quotes, and
 * writeToParcel writes them back in the same order they were read.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class OcrMetadata implements Parcelable{

    private final String modelType;
    private final String serialId;

    /**
     * Both values are final, so this constructor is the only place they are set; the read order
     * must match writeToParcel.
     */
    protected OcrMetadata(Parcel in) {
        modelType = in.readString();
        serialId = in.readString();
    }



    public String getModelType() {
        return modelType;
    }

    public String getSerialId() {
        return serialId;
    }

    @Override
    public String toString() {
        return "OcrMetadata{" +
                "modelType='" + modelType + '\'' +
                ", serialId='" + serialId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(modelType);
        dest.writeString(serialId);
    }

    public static final Creator<OcrMetadata> CREATOR = new Creator<OcrMetadata>() {
        @Override
        public OcrMetadata createFromParcel(Parcel in) {
            return new OcrMetadata(in);
        }

        @Override
        public OcrMetadata[] newArray(int size) {
            return new OcrMetadata[size];
        }
    };
}
