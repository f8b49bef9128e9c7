/*
 * Collects the current password, the new one and its repeat through setters. Each field stays null
 * until its setter is called.
 */
package com.lorrenix.subscriber.entities.requests;

public class ChangePasswordRequest {
    private String oldPassword;
    private String password;
    private String passwordConfirmation;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }
}
