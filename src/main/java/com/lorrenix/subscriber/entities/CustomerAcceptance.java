/*
 * A customer's response to an acceptance request: a status, a note, the asked and answered times,
 * and an optional answer id and text. Calendar fields are read from JSON through
 * CalendarStringJsonAdapter. getTimeLeftToAnswer derives the remaining hours from askedDate, and
 * the parcel code writes and reads fields in one fixed order.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.helpers.jsonadapters.CalendarStringJsonAdapter;
import com.lorrenix.subscriber.utils.CalendarUtils;

import java.util.Calendar;

public class CustomerAcceptance implements Parcelable {
    private CustomerAcceptanceStatus status;
    private String note;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar askedDate;
    @CalendarStringJsonAdapter.CalendarString
    private Calendar answeredDate;
    private Integer answerId;
    private String answer;

    /**
     * Hours left until 47 hours after askedDate, or 47 hours after now when there is no asked
     * date. A negative result is reported as 0.
     */
    public int getTimeLeftToAnswer() {
        // The clone keeps the add below from moving the stored askedDate.
        final Calendar date = askedDate != null ? (Calendar) askedDate.clone() : Calendar.getInstance();
        // answer deadline, in hours
        date.add(Calendar.HOUR, 47);
        final long dif = CalendarUtils.getHoursDifference(Calendar.getInstance(), date);
        // Hours are cast to int after the non-positive case is turned into 0.
        return dif > 0 ? (int) dif : 0;
    }

    public CustomerAcceptanceStatus getStatus() {
        return status;
    }

    public void setStatus(CustomerAcceptanceStatus status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Calendar getAskedDate() {
        return askedDate;
    }

    public void setAskedDate(Calendar askedDate) {
        this.askedDate = askedDate;
    }

    public Calendar getAnsweredDate() {
        return answeredDate;
    }

    public void setAnsweredDate(Calendar answeredDate) {
        this.answeredDate = answeredDate;
    }

    public Integer getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Integer answerId) {
        this.answerId = answerId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    protected CustomerAcceptance(Parcel in) {
        // The status travels as its raw string and is mapped back through
        // CustomerAcceptanceStatus.
        status = CustomerAcceptanceStatus.getStatusByRawValue(in.readString());
        note = in.readString();
        // The Calendar values are written with writeValue and read back with readValue, in
        // asked-then-answered order.
        askedDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        answeredDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
        // A zero byte means no answer id was written. Otherwise the id follows as an int, which
        // lets a null Integer survive the round trip.
        if (in.readByte() == 0) {
            answerId = null;
        } else {
            answerId = in.readInt();
        }
        answer = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes status.rawValue, so status must be set before parcelling.
        dest.writeString(status.rawValue);
        dest.writeString(note);
        dest.writeValue(askedDate);
        dest.writeValue(answeredDate);
        // Writes 0x00 for a null answerId, or 0x01 followed by the int, matching the check in the
        // parcel constructor.
        if (answerId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(answerId);
        }
        dest.writeString(answer);
    }

    /**
     * Android uses this creator to rebuild acceptances, and arrays of them, from a parcel.
     */
    public static final Parcelable.Creator<CustomerAcceptance> CREATOR = new Parcelable.Creator<CustomerAcceptance>() {
        @Override
        public CustomerAcceptance createFromParcel(Parcel in) {
            return new CustomerAcceptance(in);
        }

        @Override
        public CustomerAcceptance[] newArray(int size) {
            return new CustomerAcceptance[size];
        }
    };
}
