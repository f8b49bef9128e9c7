// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. The shape of a polyline's end.
package com.google.android.gms.maps.model;

public class Cap {
}
