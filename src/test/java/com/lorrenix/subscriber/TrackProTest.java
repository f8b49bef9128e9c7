/*
 * Opens the dispatch overview straight on its tracking tab, lays the window out, finds the
 * tracking fragment and reads its private map fields by reflection. It checks that the property
 * marker sits at fixed coordinates, then waits for the servicer marker to move and checks that the
 * ETA text changed, that the servicer got closer, and that the route ends at the property.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.fragments.dispatchoverview.TrackProDoFragment;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * J10: the Details tab of SR100104, whose servicer is on the way, follows the servicer's live
 * location from the stub's PubNub stand-in.
 */
public class TrackProTest extends AppTest {

    /**
     * Compared with LatLng equals below, so it must match exactly the position the fragment
     * places.
     */
    private static final LatLng PROPERTY = new LatLng(37.750232, -122.420524);


    @Test
    public void twoLocationUpdatesMoveTheServicerAndTheEta() throws Exception {
        login();
        // As Home opens an on-the-way dispatch: straight to the Details tab.
        DispatchOverviewActivity overview = start(new Intent(RuntimeEnvironment.getApplication(),
                DispatchOverviewActivity.class)
                .putExtra("dispatch", ServiceBuilder.getDispatchWS().getDispatch("SR100104").execute().body())
                .putExtra("dispatch_action", 100));
        // Gives the window a fixed 1080 by 1920 size, since nothing else measures or lays it out
        // in this test.
        View root = overview.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        TrackProDoFragment track = null;
        // The last tracking fragment found is used.
        for (Fragment f : overview.getSupportFragmentManager().getFragments()) {
            if (f instanceof TrackProDoFragment) {
                track = (TrackProDoFragment) f;
            }
        }
        // A final copy that the waitFor lambdas can capture.
        TrackProDoFragment fragment = track;
        waitFor(() -> field(fragment, "propertyMarker") != null);
        assertEquals(PROPERTY, ((Marker) field(fragment, "propertyMarker")).getPosition());

        TextView eta = overview.findViewById(R.id.ftp_eta);
        waitFor(() -> field(fragment, "servicerMarker") != null && eta.getVisibility() == View.VISIBLE);
        String firstEta = eta.getText().toString();
        LatLng first = ((Marker) field(fragment, "servicerMarker")).getPosition();
        // The ETA text must read as "ETA: " plus whole minutes.
        assertTrue(firstEta, firstEta.matches("ETA: \\d+ min"));

        // The first position changes only when a second location update arrives.
        waitFor(() -> !((Marker) field(fragment, "servicerMarker")).getPosition().equals(first));
        LatLng second = ((Marker) field(fragment, "servicerMarker")).getPosition();
        assertNotEquals(firstEta, eta.getText().toString());
        // Closer to the property, and the route from the servicer ends there.
        assertTrue(distance(second, PROPERTY) < distance(first, PROPERTY));
        List<LatLng> route = ((Polyline) field(fragment, "polylinePath")).getPoints();
        // The tolerance of 1e-5 degrees allows for rounding along the route.
        assertEquals(PROPERTY.latitude, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(PROPERTY.longitude, route.get(route.size() - 1).longitude, 1e-5);
    }

    private static double distance(LatLng a, LatLng b) {
        // Plain Euclidean distance in degrees, good only for comparing nearby points.
        return Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude);
    }

    /**
     * Reads a private field declared on TrackProDoFragment itself, and turns a missing or
     * inaccessible field into an AssertionError that fails the test.
     */
    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = TrackProDoFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
