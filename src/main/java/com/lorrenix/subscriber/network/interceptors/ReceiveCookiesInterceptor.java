/*
 * Watches every response for Set-Cookie headers and saves the first one that starts with the auth
 * cookie name into SubscriberPrefs. AddHeadersInterceptor then sends it on later requests.
 */
package com.lorrenix.subscriber.network.interceptors;

import android.text.TextUtils;

import com.lorrenix.subscriber.network.NetworkConstants;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ReceiveCookiesInterceptor implements Interceptor {

    private static final String HEADER_SET_COOKIE = "Set-Cookie";

    @Override
    public Response intercept(
            Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        // headers() returns an empty list when the header is absent, so responses without cookies
        // are skipped.
        if (!response.headers(HEADER_SET_COOKIE).isEmpty()) {
            for (String header : response.headers(HEADER_SET_COOKIE)) {
                // The whole header value is stored, including any attributes after the name=value
                // pair. The break keeps only the first matching header.
                if (!TextUtils.isEmpty(header) && header.startsWith(NetworkConstants.AUTH_COOKIE_NAME)) {
                    SubscriberPrefs.putAuthCookie(header);
                    break;
                }
            }
        }
        // The response itself passes through unchanged.
        return response;
    }


}
