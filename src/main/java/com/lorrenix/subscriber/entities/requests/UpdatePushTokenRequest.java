/*
 * Swaps an old push token for a new one, sent with a fixed app version string.
 */
package com.lorrenix.subscriber.entities.requests;

public class UpdatePushTokenRequest {
    private final String appVersion = "1.6.13";
    private final String oldToken;
    private final String newToken;

    public UpdatePushTokenRequest(String oldToken, String newToken) {
        this.oldToken = oldToken;
        this.newToken = newToken;
    }
}
