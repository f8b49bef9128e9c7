/*
 * Replaces a card with either a new token or an existing card id. Each constructor sets exactly
 * one of the two and leaves the other null.
 */
package com.lorrenix.subscriber.entities.requests;

public class ReplaceCreditCardRequest {
    private final String token;
    private final Integer newCreditCardId;

    public ReplaceCreditCardRequest(String token) {
        this.token = token;
        this.newCreditCardId = null;
    }

    public ReplaceCreditCardRequest(int newCreditCardId) {
        this.token = null;
        this.newCreditCardId = newCreditCardId;
    }
}
