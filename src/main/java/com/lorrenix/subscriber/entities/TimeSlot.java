/*
 * Represents one bookable time slot, with a day and start and end Calendars. It builds two display
 * strings on first request and caches them in transient fields. Parceling sends each Calendar as a
 * long through CalendarUtils. The cached strings are not parceled, so a copy rebuilt from a Parcel
 * recomputes them.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorrenix.subscriber.helpers.jsonadapters.CalendarStringJsonAdapter;
import com.lorrenix.subscriber.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeSlot implements Parcelable {

	private int id;
	/**
	 * Marked with the CalendarStringJsonAdapter qualifier for this field's JSON form. The same
	 * holds for startTime and endTime.
	 */
	@CalendarStringJsonAdapter.CalendarString
	private Calendar day;
	private String timeOfDay;
	@CalendarStringJsonAdapter.CalendarString
	private Calendar startTime;
	@CalendarStringJsonAdapter.CalendarString
	private Calendar endTime;
	private boolean available;
	/**
	 * These transient caches are skipped by Moshi's reflective adapter and are not parceled.
	 */
	private transient String fullDisplayTimes;
	private transient String displayTimes;

	public TimeSlot() {
	}

	/**
	 * Two slots are equal when their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof TimeSlot) {
			return ((TimeSlot) obj).id == id;
		}

		return super.equals(obj);
	}

	/**
	 * The string is built once and reused while it is non-empty. Setting day or times later does
	 * not refresh it. Without day or startTime, nothing is cached and null is returned, so a later
	 * call tries again.
	 */
	public String getFullDisplayTimes() {
		if (TextUtils.isEmpty(fullDisplayTimes)) {
			if (day != null && startTime != null) {
				// The day part is a short weekday, month and day number, then a middle dot.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d \u00b7 ", Locale.US);
				StringBuilder dateTimeBuilder = new StringBuilder(sdf.format(day.getTime()));
				sdf = new SimpleDateFormat("h:mma", Locale.US);
				// Lowercasing turns "9:30AM" into "9:30am".
				dateTimeBuilder.append(sdf.format(startTime.getTime()).toLowerCase());
				// The end time is optional here. Without it, only the start is shown.
				if (endTime != null) {
					dateTimeBuilder.append(" - ").append(sdf.format(endTime.getTime()).toLowerCase());
				}

				fullDisplayTimes = dateTimeBuilder.toString();
			}
		}

		return fullDisplayTimes;
	}

	/**
	 * Hour-only times such as "9AM - 11AM" keep their uppercase markers, unlike the full string.
	 * Both startTime and endTime must be set. The value is cached after the first call.
	 */
	public String getDisplayTimes() {
		if (TextUtils.isEmpty(displayTimes)) {
			SimpleDateFormat sdf = new SimpleDateFormat("ha", Locale.US);
			displayTimes = sdf.format(startTime.getTime()) + " - " + sdf.format(endTime.getTime());
		}

		return displayTimes;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Calendar getDay() {
		return day;
	}

	public void setDay(Calendar day) {
		this.day = day;
	}

	public String getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(String timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * The reads follow writeToParcel's order, and each Calendar comes back from a long through
	 * CalendarUtils.
	 */
	protected TimeSlot(Parcel in) {
		id = in.readInt();
		day = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
		timeOfDay = in.readString();
		startTime = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
		endTime = CalendarUtils.parcelableTimestampToCalendar(in.readLong());
		available = in.readByte() != 0x00;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(day));
		dest.writeString(timeOfDay);
		dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(startTime));
		dest.writeLong(CalendarUtils.calendarToParcelableTimestamp(endTime));
		dest.writeByte((byte) (available ? 0x01 : 0x00));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
		@Override
		public TimeSlot createFromParcel(Parcel in) {
			return new TimeSlot(in);
		}

		@Override
		public TimeSlot[] newArray(int size) {
			return new TimeSlot[size];
		}
	};
}
