package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Req;

import static stubs.backend.Json.obj;

/**
 * Part of the stub backend: a stand-in for PubNub's subscribe API (v2), as the served PubNub SDK
 * calls it when its origin points here without TLS. A channel is a dispatch's confirmation
 * number; while that dispatch's servicer is on the way, each long-poll answers one message with
 * the servicer's position moving towards the property, a route as an encoded polyline and the ETA
 * (in seconds, the app's LocationUpdate.eta). Leave and heartbeat are answered as PubNub does.
 */
final class PubNubStub {

    /** How long a subscribe call is held before it answers. */
    private static final long HOLD_MS = 2500;
    /** The servicer starts this far north-west of the property (about 4 km). */
    private static final double START_OFFSET_DEG = 0.026;
    private static final double STEP_KM = 0.6;
    private static final double SPEED_KMH = 32;

    private final StubBackend s;
    /** The servicer's position per channel. */
    private final Map<String, double[]> positions = new ConcurrentHashMap<>();
    private final AtomicLong lastTimetoken = new AtomicLong();
    private volatile boolean stopped;

    PubNubStub(StubBackend s) {
        this.s = s;
        s.routeUnlocked("GET", "v2/subscribe/{subKey}/{channels}/0", this::subscribe);
        s.routeUnlocked("GET", "v2/presence/sub-key/{subKey}/channel/{channels}/leave", r ->
                obj("status", 200, "message", "OK", "action", "leave", "service", "Presence"));
        s.routeUnlocked("GET", "v2/presence/sub-key/{subKey}/channel/{channels}/heartbeat", r ->
                obj("status", 200, "message", "OK", "service", "Presence"));
    }

    void clear() {
        positions.clear();
    }

    void stop() {
        stopped = true;
    }

    /**
     * PubNub timetokens are 17 digits (tenths of microseconds), always increasing.
     */
    private String timetoken() {
        long next = lastTimetoken.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 10000L));
        return String.valueOf(next);
    }

    private Object subscribe(Req r) throws ApiError {
        String subKey = r.param("subKey");
        if (Json.blank(subKey)) {
            throw new ApiError(400, "invalid_key", "Invalid Subscribe Key");
        }
        String tt = r.query("tt");
        if (tt == null || "0".equals(tt)) {
            // The handshake: a timetoken to go on from, no messages.
            return envelope(timetoken(), new ArrayList<>());
        }
        long end = System.currentTimeMillis() + HOLD_MS;
        while (!stopped && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        List<Object> messages = new ArrayList<>();
        String next = timetoken();
        for (String channel : r.param("channels").split(",")) {
            if (channel.isEmpty() || channel.endsWith("-pnpres")) {
                continue;
            }
            Map<String, Object> update = nextUpdate(channel);
            if (update != null) {
                messages.add(obj("a", "1", "f", 0, "i", "servicer_" + channel,
                        "p", obj("t", next, "r", 1), "k", subKey, "c", channel, "d", update, "b", channel));
            }
        }
        return envelope(next, messages);
    }

    private static Map<String, Object> envelope(String timetoken, List<Object> messages) {
        return obj("t", obj("t", timetoken, "r", 1), "m", messages);
    }

    /**
     * The servicer's next position on this dispatch's channel, or null when nobody is on the way.
     */
    private Map<String, Object> nextUpdate(String confirmationNumber) {
        double[] property;
        synchronized (s.lock) {
            if (!s.api.servicerOnTheWay(confirmationNumber)) {
                return null;
            }
            try {
                property = s.api.propertyLocation(confirmationNumber);
            } catch (ApiError e) {
                return null;
            }
        }
        double[] position = positions.computeIfAbsent(confirmationNumber,
                k -> new double[]{property[0] + START_OFFSET_DEG, property[1] - START_OFFSET_DEG});
        double[] moved;
        synchronized (position) {
            double distance = km(position, property);
            if (distance <= STEP_KM) {
                moved = property.clone();
            } else {
                double f = STEP_KM / distance;
                moved = new double[]{position[0] + (property[0] - position[0]) * f,
                        position[1] + (property[1] - position[1]) * f};
            }
            position[0] = moved[0];
            position[1] = moved[1];
        }
        // The route keeps to a street grid: first along the latitude, then along the longitude.
        double[] corner = {property[0], moved[1]};
        List<double[]> route = List.of(moved, corner, property);
        double routeKm = km(moved, corner) + km(corner, property);
        int eta = (int) Math.round(routeKm / SPEED_KMH * 3600);
        return obj("latitude", round(moved[0]), "longitude", round(moved[1]), "eta", eta,
                "points", encodePolyline(route));
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static double km(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Google's encoded polyline format (as PolyUtil.decode reads it).
     */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
