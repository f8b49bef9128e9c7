// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. Told when a SupportMapFragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
