package com.lorrenix.subscriber.network.stripe;

import com.lorrenix.subscriber.network.NetworkConstants;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Authenticates the Stripe calls with the publishable key, sent as a bearer token. The key is read
 * from the system property subscriber.stripe.key; the default is a placeholder.
 */
public class AddStripeKeyInterceptor implements Interceptor {

    public static final String STRIPE_KEY_PROPERTY = "subscriber.stripe.key";
    public static final String DEFAULT_STRIPE_KEY = "pk_test_YOUR_STRIPE_PUBLISHABLE_KEY";

    @Override
    public Response intercept(Chain chain) throws IOException {
        String key = System.getProperty(STRIPE_KEY_PROPERTY, DEFAULT_STRIPE_KEY);
        Request request = chain.request().newBuilder()
                .header(NetworkConstants.HEADER_AUTHORIZATION, "Bearer " + key)
                .build();
        return chain.proceed(request);
    }
}
