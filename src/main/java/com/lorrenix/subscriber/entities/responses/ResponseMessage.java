/*
 * Holds a single message string, exposed through its getter only.
 */
package com.lorrenix.subscriber.entities.responses;

public class ResponseMessage {

    private String message;

    public String getMessage() {
        return message;
    }
}
