package com.lorrenix.subscriber.entities.requests;

/**
 * The editable profile fields. After a successful update, Subscriber.updateFields copies them
 * into the local subscriber.
 */
public class UpdateProfileRequest {
    private String firstName;
    private String lastName;
    private String phone;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
