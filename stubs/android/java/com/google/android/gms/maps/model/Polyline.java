// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. A polyline the map holds: its points and style, kept but not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;
    private List<LatLng> points;
    private int color;
    private float width;
    private Cap startCap;
    private Cap endCap;
    private int jointType;

    /** Made by GoogleMap.addPolyline; owner is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = new ArrayList<>(options.points);
        this.owner = owner;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStartCap(Cap startCap) {
        this.startCap = startCap;
    }

    public void setEndCap(Cap endCap) {
        this.endCap = endCap;
    }

    public void setJointType(int jointType) {
        this.jointType = jointType;
    }

    /** Takes the polyline off its map. */
    public void remove() {
        owner.remove(this);
    }
}
