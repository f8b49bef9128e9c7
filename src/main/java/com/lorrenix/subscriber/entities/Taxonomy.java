/*
 * Describes one node of a taxonomy tree, with an id, a name, child nodes of the same type and
 * per-node request and limit data. Equality uses the id alone. Parceling writes the fields in a
 * fixed order and puts a flag byte before the child list, so reading back restores a null list as
 * null rather than empty.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class Taxonomy implements Parcelable {

	private int id;
	private String name;
	private List<Taxonomy> children;
	private int appointmentOffset;
	private String disabledMessage;
	private boolean canBeRequested;
	private int usedLimit;
	private int combinedUpperLimit;
	private boolean temporarySuspension;

	public Taxonomy() {
	}

	public Taxonomy(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Two nodes are equal when their ids match, even if names or children differ. Objects of other
	 * types fall back to Object.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Taxonomy) {
			return ((Taxonomy) obj).id == id;
		}

		return super.equals(obj);
	}

	/**
	 * Returns the name as is, so a node built with the no-argument constructor and never named
	 * gives null here.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * True only when Util.isListEmpty reports the child list as not empty.
	 */
	public boolean hasChildren() {
		return !Util.isListEmpty(children);
	}

	/**
	 * Gives a fraction, not a percent: usedLimit 3 and combinedUpperLimit 4 return 0.75. A zero or
	 * negative value in either field returns 0, so a zero limit never divides. The result can pass
	 * 1 when usedLimit exceeds the limit.
	 */
	public double getUsedLimitPercentage() {
		if (usedLimit <= 0 || combinedUpperLimit <= 0) {
			return 0;
		}

		return (double) usedLimit / (double) combinedUpperLimit;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Taxonomy> getChildren() {
		return children;
	}

	public void setChildren(List<Taxonomy> children) {
		this.children = children;
	}

	public int getAppointmentOffset() {
		return appointmentOffset;
	}

	public void setAppointmentOffset(int appointmentOffset) {
		this.appointmentOffset = appointmentOffset;
	}

	public String getDisabledMessage() {
		return disabledMessage;
	}

	public void setDisabledMessage(String disabledMessage) {
		this.disabledMessage = disabledMessage;
	}

	public boolean isCanBeRequested() {
		return canBeRequested;
	}

	public void setCanBeRequested(boolean canBeRequested) {
		this.canBeRequested = canBeRequested;
	}

	public int getUsedLimit() {
		return usedLimit;
	}

	public void setUsedLimit(int usedLimit) {
		this.usedLimit = usedLimit;
	}

	public int getCombinedUpperLimit() {
		return combinedUpperLimit;
	}

	public void setCombinedUpperLimit(int combinedUpperLimit) {
		this.combinedUpperLimit = combinedUpperLimit;
	}

	/**
	 * There is no setter. In this class the field is set only when reading from a Parcel.
	 */
	public boolean isTemporarySuspension() {
		return temporarySuspension;
	}

	/**
	 * The reads must follow writeToParcel's exact order and widths. If one read shifts, every
	 * field after it is read from the wrong bytes.
	 */
	protected Taxonomy(Parcel in) {
		id = in.readInt();
		name = in.readString();
		// Only 0x01 means a list was written, which keeps a null list apart from an empty one.
		if (in.readByte() == 0x01) {
			children = new ArrayList<>();
			// The class loader lets readList rebuild each child as a Taxonomy, and each child
			// reads its own children in turn.
			in.readList(children, Taxonomy.class.getClassLoader());
		} else {
			children = null;
		}
		appointmentOffset = in.readInt();
		disabledMessage = in.readString();
		canBeRequested = in.readByte() == 0x01;
		usedLimit = in.readInt();
		combinedUpperLimit = in.readInt();
		temporarySuspension = in.readByte() == 0x01;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		if (children == null) {
			dest.writeByte((byte) 0x00);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeList(children);
		}
		dest.writeInt(appointmentOffset);
		dest.writeString(disabledMessage);
		// Booleans take one byte each, read back by comparing with 0x01.
		dest.writeByte((byte) (canBeRequested ? 0x01 : 0x00));
		dest.writeInt(usedLimit);
		dest.writeInt(combinedUpperLimit);
		dest.writeByte((byte) (temporarySuspension ? 0x01 : 0x00));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this to rebuild instances and arrays from a Parcel.
	 */
	public static final Creator<Taxonomy> CREATOR = new Creator<Taxonomy>() {
		@Override
		public Taxonomy createFromParcel(Parcel in) {
			return new Taxonomy(in);
		}

		@Override
		public Taxonomy[] newArray(int size) {
			return new Taxonomy[size];
		}
	};
}
