/*
 * Feedback request with a subscriber id, a usefulness flag, a comment and survey tag ids.
 */
package com.lorrenix.subscriber.entities.requests;

import com.lorrenix.subscriber.entities.SurveyTag;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

public class SendFeedbackRequest {
    /**
     * Stored as a long even though both constructors take an int, which widens without loss.
     */
    private final long subscriberId;
    private final boolean useful;
    private final String comment;
    private final int[] tags;

    /**
     * Short form, where comment is an empty string rather than null, while tags stay null.
     */
    public SendFeedbackRequest(int subscriberId, boolean useful) {
        this.subscriberId = subscriberId;
        this.useful = useful;
        this.comment = "";
        this.tags = null;
    }

    public SendFeedbackRequest(int subscriberId, boolean useful, String comment, List<SurveyTag> tagList) {
        this.subscriberId = subscriberId;
        this.useful = useful;
        this.comment = comment;
        // Tag ids follow list order. A list that Util.isListEmpty reports as empty gives null
        // tags, not an empty array.
        if (!Util.isListEmpty(tagList)) {
            this.tags = new int[tagList.size()];
            for (int i = 0; i < tagList.size(); ++i) {
                this.tags[i] = tagList.get(i).getId();
            }
        } else {
            this.tags = null;
        }
    }
}
