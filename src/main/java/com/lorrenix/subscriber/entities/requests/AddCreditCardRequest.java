/*
 * Request body that carries one payment token for adding a credit card.
 */
package com.lorrenix.subscriber.entities.requests;

public class AddCreditCardRequest {
    private final String paymentToken;

    public AddCreditCardRequest(String paymentToken) {
        this.paymentToken = paymentToken;
    }
}
