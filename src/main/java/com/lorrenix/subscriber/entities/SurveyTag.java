/*
 * Holds one survey tag, with text, type and active flag, and decides its polarity by comparing the
 * type with a fixed positive string.
 */
package com.lorrenix.subscriber.entities;

public class SurveyTag {

    private int id;

    private String tagText;

    private String type;

    private boolean active;

    private final String TYPE_POSITIVE = "positive";
    private final String TYPE_NEGATIVE = "negative";

    public SurveyTag() {
    }

    public int getId() {
        return id;
    }

    public String getTagText() {
        return tagText;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact, case-sensitive comparison; a null type, or any other type string, gives false.
     */
    public boolean isPositive() {
        return TYPE_POSITIVE.equals(type);
    }

    public boolean isActive() {
        return active;
    }

}
