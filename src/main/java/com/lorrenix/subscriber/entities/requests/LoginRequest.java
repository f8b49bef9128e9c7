/*
 * Login body for the fixed subscriber role. Moshi writes the email field under the JSON name
 * "login".
 */
package com.lorrenix.subscriber.entities.requests;

import com.squareup.moshi.Json;

public class LoginRequest {
    private final String role = "subscriber";
    @Json(name = "login")
    private final String email;
    private final String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
