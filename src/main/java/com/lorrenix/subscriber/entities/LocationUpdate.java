package com.lorrenix.subscriber.entities;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position on the map: the property's (from the start coordinates call) or the servicer's (from
 * the live tracking messages), with, for the servicer, the time left to arrive in seconds and the
 * route as an encoded polyline.
 */
public class LocationUpdate {

    private Double latitude;
    private Double longitude;
    private Integer eta;
    private String points;

    /**
     * Null while either coordinate is missing.
     */
    public LatLng getLatLng() {
        if (latitude == null || longitude == null) {
            return null;
        }

        return new LatLng(latitude, longitude);
    }

    public Integer getEta() {
        return eta;
    }

    public String getPoints() {
        return points;
    }
}
