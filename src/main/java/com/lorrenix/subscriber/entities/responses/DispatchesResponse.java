/*
 * Carries a list of dispatches and an integer total, and flattens itself to an Android Parcel and
 * rebuilds itself from one.
 */
package com.lorrenix.subscriber.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.entities.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class DispatchesResponse implements Parcelable {

    private List<Dispatch> dispatches;
    private int total;

    public List<Dispatch> getDispatches() {
        return dispatches;
    }

    public void setDispatches(List<Dispatch> dispatches) {
        this.dispatches = dispatches;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    //region Parcelable
    protected DispatchesResponse(Parcel in) {
        // Fields are read in the same order writeToParcel wrote them: presence byte, then list,
        // then total. A flag other than 0x01 leaves dispatches null, so a null list and an empty
        // list stay distinct after the round trip.
        if (in.readByte() == 0x01) {
            dispatches = new ArrayList<Dispatch>();
            in.readList(dispatches, Dispatch.class.getClassLoader());
        } else {
            dispatches = null;
        }
        total = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dispatches == null) {
            // Example: null dispatches with total 5 writes byte 0x00 and then int 5, which reads
            // back as null and 5.
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(dispatches);
        }

        dest.writeInt(total);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<DispatchesResponse> CREATOR = new Parcelable.Creator<DispatchesResponse>() {
        @Override
        public DispatchesResponse createFromParcel(Parcel in) {
            return new DispatchesResponse(in);
        }

        @Override
        public DispatchesResponse[] newArray(int size) {
            return new DispatchesResponse[size];
        }
    };
    //endregion
}
