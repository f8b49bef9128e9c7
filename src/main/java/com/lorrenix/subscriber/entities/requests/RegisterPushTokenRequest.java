/*
 * Registers a push token together with fixed app version, app type and OS strings.
 */
package com.lorrenix.subscriber.entities.requests;

public class RegisterPushTokenRequest {
    private final String appVersion = "1.6.13";
    private final String appType = "subscriber";
    private final String os = "android";
    private final String token;

    public RegisterPushTokenRequest(String token) {
        this.token = token;
    }
}
