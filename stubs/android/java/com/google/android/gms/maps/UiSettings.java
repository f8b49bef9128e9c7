// Stand-in for Google Maps (play-services-maps): its renderer needs Google Play services, which
// cannot run here. Keeps whether gestures are on; there is nothing to touch.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
