/*
 * Feedback comment tied to a subscriber id and a taxonomy id, held in package-private, non-final
 * fields.
 */
package com.lorrenix.subscriber.entities.requests;

public class TaxonomyFeedbackRequest {
    String comment;
    int subscriberId;
    int taxonomyId;

    public TaxonomyFeedbackRequest(String comment, int subscriberId, int taxonomyId) {
        this.comment = comment;
        this.subscriberId = subscriberId;
        this.taxonomyId = taxonomyId;
    }
}
