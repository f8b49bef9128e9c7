/*
 * Selects a subscriber credit card by its id, which is the only field.
 */
package com.lorrenix.subscriber.entities.requests;

public class SetCreditCardRequest {
    private final int subscriberCreditCardId;

    public SetCreditCardRequest(int subscriberCreditCardId) {
        this.subscriberCreditCardId = subscriberCreditCardId;
    }
}
