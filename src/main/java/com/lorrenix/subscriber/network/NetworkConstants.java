package com.lorrenix.subscriber.network;

public class NetworkConstants {

    /**
     * Retrofit's baseUrl requires the trailing slash. Relative endpoint paths append to it. The
     * setting subscriber.backend.url points the app at another backend.
     */
    static final String BASE_URL = System.getProperty("subscriber.backend.url", "https://www.service-backend.example/");

    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_COOKIE = "Cookie";

    public static final String AUTH_COOKIE_NAME = "_super_token";
}
