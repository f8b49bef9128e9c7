/*
 * Holds one answer to a taxonomy question. It is either the id of a chosen option or a free-text
 * value, and the constructor used decides which. The other field stays null. Parceling marks the
 * nullable option id with a flag byte.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class TaxonomyAnswer implements Parcelable {

	private int taxonomyQuestionId;
	/**
	 * An Integer rather than an int, so a text answer can leave it null.
	 */
	private Integer taxonomyAnswerId;
	private String value;

	/**
	 * The int is boxed into the field, and value stays null.
	 */
	public TaxonomyAnswer(int taxonomyQuestionId, int taxonomyAnswerId) {
		this.taxonomyQuestionId = taxonomyQuestionId;
		this.taxonomyAnswerId = taxonomyAnswerId;
	}

	/**
	 * taxonomyAnswerId stays null for a text answer.
	 */
	public TaxonomyAnswer(int taxonomyQuestionId, String value) {
		this.taxonomyQuestionId = taxonomyQuestionId;
		this.value = value;
	}

	public int getTaxonomyQuestionId() {
		return taxonomyQuestionId;
	}

	public void setTaxonomyQuestionId(int taxonomyQuestionId) {
		this.taxonomyQuestionId = taxonomyQuestionId;
	}

	public Integer getTaxonomyAnswerId() {
		return taxonomyAnswerId;
	}

	public void setTaxonomyAnswerId(Integer taxonomyAnswerId) {
		this.taxonomyAnswerId = taxonomyAnswerId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	protected TaxonomyAnswer(Parcel in) {
		taxonomyQuestionId = in.readInt();
		// A 0x00 byte means no id was written. Any other byte means an int follows.
		if (in.readByte() == 0x00) {
			taxonomyAnswerId = null;
		} else {
			taxonomyAnswerId = in.readInt();
		}
		value = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(taxonomyQuestionId);
		// Parcel has no null int, so a byte before the id tells the reader whether to read one.
		if (taxonomyAnswerId == null) {
			dest.writeByte((byte) 0x00);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeInt(taxonomyAnswerId);
		}
		dest.writeString(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TaxonomyAnswer> CREATOR = new Creator<TaxonomyAnswer>() {
		@Override
		public TaxonomyAnswer createFromParcel(Parcel in) {
			return new TaxonomyAnswer(in);
		}

		@Override
		public TaxonomyAnswer[] newArray(int size) {
			return new TaxonomyAnswer[size];
		}
	};
}
