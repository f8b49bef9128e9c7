/*
 * Holds a version string, readable through its getter only.
 */
package com.lorrenix.subscriber.entities.responses;

public class ApiCheckResponse {
    private String version;

    public String getVersion() {
        return version;
    }
}
