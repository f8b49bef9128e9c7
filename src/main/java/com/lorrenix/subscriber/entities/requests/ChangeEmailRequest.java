package com.lorrenix.subscriber.entities.requests;

/**
 * The new email, confirmed with the current password.
 */
public class ChangeEmailRequest {
    private final String email;
    private final String password;

    public ChangeEmailRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
