// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. Makes descriptors that only keep the resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
