/*
 * Adds headers to every outgoing request on its OkHttp client. It attaches the stored auth cookie,
 * when there is one, and a fixed client identification header. The cookie is read from
 * SubscriberPrefs on each request, so a value saved by ReceiveCookiesInterceptor applies to the
 * next call.
 */
package com.lorrenix.subscriber.network.interceptors;

import android.text.TextUtils;

import com.lorrenix.subscriber.network.NetworkConstants;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeadersInterceptor implements Interceptor {

    public static final String X_SUPER_CLIENT_NAME = "X-Super-Client";
    public static final String X_SUPER_CLIENT_VALUE = "subscriber android 1.6.13";

    private String credentials;

    public AddHeadersInterceptor() {
        credentials = Credentials.basic("dev", "YOUR_BASIC_AUTH_PASSWORD");
    }

    @Override
    public Response intercept(
            Chain chain) throws IOException {

        //send stored auth cookie
        Request.Builder builder = chain.request().newBuilder();

        // This is read per request and not cached, so a login or logout takes effect immediately.
        String authCookie = SubscriberPrefs.getAuthCookie();
        // An empty or null cookie sends no Cookie header at all, rather than an empty one.
        if (!TextUtils.isEmpty(authCookie)) {
            builder.addHeader(NetworkConstants.HEADER_COOKIE, authCookie);
        }

        // addHeader appends a value and does not replace one. A request that already carries this
        // header would end up with two.
        builder.addHeader(X_SUPER_CLIENT_NAME, X_SUPER_CLIENT_VALUE);
        return chain.proceed(builder.build());
    }


}
