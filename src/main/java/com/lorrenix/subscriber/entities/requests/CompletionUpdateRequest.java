/*
 * Immutable request that holds a customer acceptance status as its raw string value, with an
 * optional answer id and notes.
 */
package com.lorrenix.subscriber.entities.requests;

import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;

public class CompletionUpdateRequest {
    private final String status;
    private final Integer answerId;
    private final String notes;

    /**
     * Status-only form, so answerId and notes stay null.
     */
    public CompletionUpdateRequest(CustomerAcceptanceStatus status) {
        this.status = status.rawValue;
        answerId = null;
        notes = null;
    }

    public CompletionUpdateRequest(CustomerAcceptanceStatus status, Integer answerId, String notes) {
        this.status = status.rawValue;
        this.answerId = answerId;
        this.notes = notes;
    }
}
