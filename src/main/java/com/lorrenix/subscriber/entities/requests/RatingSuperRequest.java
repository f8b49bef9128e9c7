/*
 * Same shape as RatingRequest, but the score, comment and tag ids sit in super-prefixed fields,
 * with the same fixed source string.
 */
package com.lorrenix.subscriber.entities.requests;

import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

public class RatingSuperRequest {
    private final String source = "subscriber-android";
    private final int superRating;
    private final String superComment;
    private final int[] superRatingTagIds;

    /**
     * Score-only form, so the comment and tag ids stay null.
     */
    public RatingSuperRequest(int superRating) {
        this.superRating = superRating;
        this.superComment = null;
        this.superRatingTagIds = null;
    }

    public RatingSuperRequest(int superRating, String superComment, List<RatingTag> superRatingTags) {
        this.superRating = superRating;
        this.superComment = superComment;
        // Tag ids keep list order; for example, tags 2, 7 and 5 give [2, 7, 5]. A list that
        // Util.isListEmpty reports as empty leaves superRatingTagIds null instead of a zero-length
        // array.
        if (!Util.isListEmpty(superRatingTags)) {
            this.superRatingTagIds = new int[superRatingTags.size()];
            for (int i = 0; i < superRatingTags.size(); ++i) {
                superRatingTagIds[i] = superRatingTags.get(i).getId();
            }
        } else {
            this.superRatingTagIds = null;
        }
    }
}
