/*
 * Immutable support request that holds the chosen ReplyType as the contact method and the message
 * text, both set once.
 */
package com.lorrenix.subscriber.entities.requests;

import com.lorrenix.subscriber.entities.ReplyType;

public class CreateSupportTickerRequest {
    private final ReplyType contactMethod;
    private final String message;

    public CreateSupportTickerRequest(ReplyType contactMethod, String message) {
        this.contactMethod = contactMethod;
        this.message = message;
    }
}
