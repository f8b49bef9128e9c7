/*
 * Holds the id string of a Stripe token response.
 */
package com.lorrenix.subscriber.entities.responses;

public class StripeTokenResponse {

    private String id;

    public String getId() {
        return id;
    }
}
