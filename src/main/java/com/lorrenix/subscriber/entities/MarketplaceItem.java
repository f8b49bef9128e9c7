/*
 * Catalogue entry with a taxonomy id, a ReportType, an int price, four level strings, a key and
 * name, descriptive texts and an exact-price flag. Moshi binds the fields by name, except Key and
 * Name, which use capitalised JSON keys. The parcel format stores the nullable taxonomyId behind a
 * presence byte, the type as its raw string and the boolean as a byte. The constructor and
 * writeToParcel must therefore change together, in the same order.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

public class MarketplaceItem implements Parcelable {

    /**
     * Boxed so that an absent id stays null instead of becoming 0; the parcel format keeps this
     * apart with a presence byte.
     */
    private Integer taxonomyId;
    private ReportType type;
    private int price;

    private String level_1;
    private String level_2;
    private String level_3;
    private String level_4;

    /**
     * Binds the capitalised JSON keys "Key" and "Name" to these lowercase fields.
     */
    @Json(name = "Key")
    private String key;
    @Json(name = "Name")
    private String name;
    private String marketplaceDescription;
    private String marketplaceDesignation;

    private String included;
    private String notIncluded;
    private boolean isExactPrice;

    public MarketplaceItem() {
        // default constructor
    }

    public Integer getTaxonomyId() {
        return taxonomyId;
    }

    public void setTaxonomyId(Integer taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getLevel_1() {
        return level_1;
    }

    public void setLevel_1(String level_1) {
        this.level_1 = level_1;
    }

    public String getLevel_2() {
        return level_2;
    }

    public void setLevel_2(String level_2) {
        this.level_2 = level_2;
    }

    public String getLevel_3() {
        return level_3;
    }

    public void setLevel_3(String level_3) {
        this.level_3 = level_3;
    }

    public String getLevel_4() {
        return level_4;
    }

    public void setLevel_4(String level_4) {
        this.level_4 = level_4;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarketplaceDescription() {
        return marketplaceDescription;
    }

    public void setMarketplaceDescription(String marketplaceDescription) {
        this.marketplaceDescription = marketplaceDescription;
    }

    public String getMarketplaceDesignation() {
        return marketplaceDesignation;
    }

    public void setMarketplaceDesignation(String marketplaceDesignation) {
        this.marketplaceDesignation = marketplaceDesignation;
    }

    public String getIncluded() {
        return included;
    }

    public void setIncluded(String included) {
        this.included = included;
    }

    public String getNotIncluded() {
        return notIncluded;
    }

    public void setNotIncluded(String notIncluded) {
        this.notIncluded = notIncluded;
    }

    public boolean isExactPrice() {
        return isExactPrice;
    }

    public void setExactPrice(boolean exactPrice) {
        isExactPrice = exactPrice;
    }

    protected MarketplaceItem(Parcel in) {
        // A presence byte of 0 means the id was null and no int follows. Any other value is
        // followed by the id, for example 1 and then 42 for taxonomyId 42.
        if (in.readByte() == 0) {
            taxonomyId = null;
        } else {
            taxonomyId = in.readInt();
        }
        // The type travels as its raw string and is turned back into a ReportType through
        // getTypeByRawValue.
        type = ReportType.getTypeByRawValue(in.readString());
        price = in.readInt();
        level_1 = in.readString();
        level_2 = in.readString();
        level_3 = in.readString();
        level_4 = in.readString();
        key = in.readString();
        name = in.readString();
        marketplaceDescription = in.readString();
        marketplaceDesignation = in.readString();
        included = in.readString();
        notIncluded = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
        isExactPrice = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the presence byte before the int, so the reader knows whether to read an int at
        // all.
        if (taxonomyId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(taxonomyId);
        }
        // A null type is written as a null string, which is then passed to getTypeByRawValue on
        // read.
        dest.writeString(type == null ? null : type.rawValue);
        dest.writeInt(price);
        dest.writeString(level_1);
        dest.writeString(level_2);
        dest.writeString(level_3);
        dest.writeString(level_4);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(marketplaceDescription);
        dest.writeString(marketplaceDesignation);
        dest.writeString(included);
        dest.writeString(notIncluded);
        dest.writeByte((byte) (isExactPrice ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MarketplaceItem> CREATOR = new Creator<MarketplaceItem>() {
        @Override
        public MarketplaceItem createFromParcel(Parcel in) {
            return new MarketplaceItem(in);
        }

        @Override
        public MarketplaceItem[] newArray(int size) {
            return new MarketplaceItem[size];
        }
    };
}
