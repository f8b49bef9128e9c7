/*
 * Holds one process-wide Mixpanel client behind a singleton. init must run first, because
 * getInstance throws until it has set the client, and the identify, flush and track methods then
 * forward to it.
 */
package com.lorrenix.subscriber.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class AnalyticsHelper {

    /**
     * Created eagerly; only its client field changes, and it is set by init.
     */
    private static final AnalyticsHelper instance = new AnalyticsHelper();

    private MixpanelAPI mixpanelAPI;

    private AnalyticsHelper() {
    }


    /**
     * Return current object instance. Throws if init() has not been called.
     */
    public static AnalyticsHelper getInstance() {
        if (instance.mixpanelAPI == null) {
            throw new RuntimeException("AnalyticsHelper class not correctly instantiated. Please call init() in the Application class onCreate() method.");
        }
        return instance;
    }

    /**
     * Init the analytics service. Call in the Application onCreate.
     */
    public static void init(Context context) {
        // Calling init again replaces the client with the one Mixpanel returns for this context
        // and token.
        instance.mixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    public void setIdentifier(String identifier) {
        mixpanelAPI.identify(identifier);
    }

    public void flushEvents() {
        mixpanelAPI.flush();
    }


    public void trackEvent(String eventName) {
        mixpanelAPI.track(eventName);
    }

}
