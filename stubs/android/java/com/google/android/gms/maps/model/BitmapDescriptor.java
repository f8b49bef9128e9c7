// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. Names the drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
