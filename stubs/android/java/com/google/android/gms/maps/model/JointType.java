// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. How polyline segments are joined.
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int ROUND = 2;

    private JointType() {
    }
}
