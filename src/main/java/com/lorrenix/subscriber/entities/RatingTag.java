package com.lorrenix.subscriber.entities;

/**
 * A tag the subscriber can add to a rating. Each tag belongs to one rating group (e.g.
 * "subscriber_servicer") and is offered for one number of stars.
 */
public class RatingTag {

    private int id;
    private String tagText;
    private int numberOfStars;
    private String rateGroup;

    public int getId() {
        return id;
    }

    public String getTagText() {
        return tagText;
    }

    public int getNumberOfStars() {
        return numberOfStars;
    }

    public String getRateGroup() {
        return rateGroup;
    }
}
