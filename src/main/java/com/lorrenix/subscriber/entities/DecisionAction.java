package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the estimate decision lets the app show. hideReasons may be missing, hence the Boolean.
 */
public class DecisionAction implements Parcelable {

    private Boolean hideReasons;

    public DecisionAction() {
    }

    public Boolean getHideReasons() {
        return hideReasons;
    }

    protected DecisionAction(Parcel in) {
        // writeValue tags the type, so a null flag comes back as null.
        hideReasons = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(hideReasons);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DecisionAction> CREATOR = new Creator<DecisionAction>() {
        @Override
        public DecisionAction createFromParcel(Parcel in) {
            return new DecisionAction(in);
        }

        @Override
        public DecisionAction[] newArray(int size) {
            return new DecisionAction[size];
        }
    };
}
