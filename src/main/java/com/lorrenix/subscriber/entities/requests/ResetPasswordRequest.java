/*
 * Password reset body with an email and the fixed subscriber role.
 */
package com.lorrenix.subscriber.entities.requests;

public class ResetPasswordRequest {
    private final String role = "subscriber";
    private final String email;

    public ResetPasswordRequest(String email) {
        this.email = email;
    }
}
