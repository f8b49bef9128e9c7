package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item a picker lists by name. Equality uses the class and id alone, so a saved choice is found
 * again in a freshly loaded list. toString is the label a spinner shows.
 */
public abstract class NamedEntity implements Parcelable {

    private int id;
    private String name;

    protected NamedEntity(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected NamedEntity(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == getClass()) {
            return ((NamedEntity) obj).id == id;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
