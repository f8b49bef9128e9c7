/*
 * Rating request with a fixed source string, a score, a comment and the ids of the chosen rating
 * tags.
 */
package com.lorrenix.subscriber.entities.requests;

import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

public class RatingRequest {
    private final String source = "subscriber-android";
    private final int rating;
    private final String comment;
    private final int[] ratingTagIds;

    /**
     * Score-only form, so comment and tag ids are null.
     */
    public RatingRequest(int rating) {
        this.rating = rating;
        this.comment = null;
        this.ratingTagIds = null;
    }

    public RatingRequest(int rating, String comment, List<RatingTag> ratingTags) {
        this.rating = rating;
        this.comment = comment;
        // Ids are copied in list order; for example, tags with ids 4 and 9 give [4, 9]. A list
        // that Util.isListEmpty reports as empty leaves the field null instead of an empty array.
        if (!Util.isListEmpty(ratingTags)) {
            this.ratingTagIds = new int[ratingTags.size()];
            for (int i = 0; i < ratingTags.size(); ++i) {
                ratingTagIds[i] = ratingTags.get(i).getId();
            }
        } else {
            this.ratingTagIds = null;
        }
    }
}
