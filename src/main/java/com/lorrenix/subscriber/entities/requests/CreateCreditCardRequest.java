/*
 * Request that pairs a card token with the assignOnDeletedOnly flag; both are set once in the
 * constructor.
 */
package com.lorrenix.subscriber.entities.requests;

public class CreateCreditCardRequest {
    private final String token;
    private final boolean assignOnDeletedOnly;

    public CreateCreditCardRequest(String token, boolean assignOnDeletedOnly) {
        this.token = token;
        this.assignOnDeletedOnly = assignOnDeletedOnly;
    }
}
