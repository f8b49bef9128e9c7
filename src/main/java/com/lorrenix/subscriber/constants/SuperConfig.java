/*
 * App-wide configuration constants: a default map centre, counts and limits, support phone
 * numbers, web page addresses, a notification channel and notification id, image upload settings
 * and a rating cutoff timestamp. Most are plain literals; the two format strings need
 * String.format before use.
 */
package com.lorrenix.subscriber.constants;

import com.google.android.gms.maps.model.LatLng;

public class SuperConfig {
    /**
     * LatLng takes latitude first, then longitude, both in degrees.
     */
    public static final LatLng DEFAULT_MAP_CENTER = new LatLng(37.7635205, -122.46722);
    public static final int MAX_NUMBER_OF_APPOINTMENTS = 3;
    public static final int DISPATCH_NOTIFICATION_ID = 100;

    // in case of no active subscription
    public static final String CALL_NO_ACTIVE_PROPERTY = "555-0100-111";
    public static final String CALL_SUPER_NUMBER = "(555) 010-0222";
    public static final String IT_S_COVERED_UPGRADE = "It's Covered upgrade";
    public static final String IT_S_COVERED_URL = "https://www.company.example/terms-of-coverage#covered";
    public static final String FAQ_URL = "https://www.company.example/embedded/faq";
    /**
     * Holds one %s placeholder, so it must go through String.format with a single argument before
     * being opened.
     */
    public static final String TERMS_OF_COVERAGE_URL = "https://www.company.example/embedded/subscriber/subscriptions/%s/terms-of-coverage";
    public static final String TERMS_OF_SERVICE_URL = "https://www.company.example/embedded/terms";
    public static final String PRIVACY_POLICY_URL = "https://www.company.example/embedded/privacy";
    public static final String URL_GOOGLE_FEEDBACK = "https://search.google.com/local/writereview?placeid=YOUR_PLACE_ID";
    public static final String DISPATCH_CHANNEL_ID = "dispatch_channel_id";
    /**
     * Two %s placeholders, filled in order by String.format; passing fewer arguments throws
     * MissingFormatArgumentException.
     */
    public static final String OCR_URL_PLACEHOLDER = "subscribers/%s/dispatch_taxonomy_answer_images/%s";
    public static final int MAX_NUMBER_OF_IMAGE_PER_QUESTION = 3;
    public static final int PHONE_NUMBER_MAX_DIGITS = 10;
    public static final int UPLOAD_IMAGE_QUALITY = 50;
    public static final double TAXONOMY_UPPER_LIMIT_REACH = 0.80; // Example: For 80%

    // Timestamp which separates new dispatches from old ones for the rating process
    public static final long NEW_DISPATCH_RATING_TIMESTAMP = 1579651200000L;

    public static final String CRASHLYTICS_NOT_LOGGED_IN_IDENTIFIER = "NOT_LOGGED_IN";

    public static final int CUSTOMER_ACCEPTANCE_RESPONSE_TIME = 48;
}
