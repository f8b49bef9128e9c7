// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. A round polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
