/*
 * Defines one taxonomy question, including its answer type and selectable options. Equality uses
 * the id alone, and getOptionById searches the options in order. Parceling stores the type as its
 * raw string and converts it back through TaxonomyQuestionType.getTypeByRawValue. A flag byte
 * keeps a null option list apart from an empty one.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.Util;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class TaxonomyQuestion implements Parcelable {

	private int id;
	private String label;
	private boolean required;
	private int order;
	private boolean active;
	private TaxonomyQuestionType type;
	private String automatedQuestionTag;
	/**
	 * Moshi reads and writes this field under the JSON key "Options", whose case differs from the
	 * field name.
	 */
	@Json(name = "Options")
	private List<TaxonomyQuestionOption> options;

	/**
	 * Two questions are equal when their ids match. Objects of other types fall back to
	 * Object.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TaxonomyQuestion) {
			return ((TaxonomyQuestion) obj).id == id;
		}

		return super.equals(obj);
	}

	/**
	 * Returns null when the list is empty by Util.isListEmpty or no option has the id. A linear
	 * scan returns the first match, so with two options of id 5, getOptionById(5) gives the
	 * earlier one.
	 */
	public TaxonomyQuestionOption getOptionById(int id) {
		if (Util.isListEmpty(options)) {
			return null;
		}

		for (TaxonomyQuestionOption option : options) {
			if (option.getId() == id) {
				return option;
			}
		}

		return null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TaxonomyQuestionType getType() {
		return type;
	}

	public void setType(TaxonomyQuestionType type) {
		this.type = type;
	}

	public String getAutomatedQuestionTag() {
		return automatedQuestionTag;
	}

	public void setAutomatedQuestionTag(String automatedQuestionTag) {
		this.automatedQuestionTag = automatedQuestionTag;
	}

	public List<TaxonomyQuestionOption> getOptions() {
		return options;
	}

	public void setOptions(List<TaxonomyQuestionOption> options) {
		this.options = options;
	}

	/**
	 * The reads must follow writeToParcel's exact order.
	 */
	protected TaxonomyQuestion(Parcel in) {
		id = in.readInt();
		label = in.readString();
		// Any nonzero byte reads as true.
		required = in.readByte() != 0x00;
		order = in.readInt();
		active = in.readByte() != 0x00;
		// A string that matches no type, including the empty one UNKNOWN writes, reads back as
		// UNKNOWN.
		type = TaxonomyQuestionType.getTypeByRawValue(in.readString());
		automatedQuestionTag = in.readString();
		// 0x01 means a list follows. Any other byte leaves options null.
		if (in.readByte() == 0x01) {
			options = new ArrayList<>();
			in.readList(options, TaxonomyQuestionOption.class.getClassLoader());
		} else {
			options = null;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(label);
		dest.writeByte((byte) (required ? 0x01 : 0x00));
		dest.writeInt(order);
		dest.writeByte((byte) (active ? 0x01 : 0x00));
		// The type goes out as its raw string, not its ordinal.
		dest.writeString(type.rawValue);
		dest.writeString(automatedQuestionTag);
		if (options == null) {
			dest.writeByte((byte) 0x00);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeList(options);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TaxonomyQuestion> CREATOR = new Creator<TaxonomyQuestion>() {
		@Override
		public TaxonomyQuestion createFromParcel(Parcel in) {
			return new TaxonomyQuestion(in);
		}

		@Override
		public TaxonomyQuestion[] newArray(int size) {
			return new TaxonomyQuestion[size];
		}
	};
}
