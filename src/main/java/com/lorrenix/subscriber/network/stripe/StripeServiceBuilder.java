/*
 * Builds one Retrofit instance pointed at the Stripe API and hands out StripeWS proxies from it.
 * The client adds the Stripe key through AddStripeKeyInterceptor and checks connectivity through
 * InternetCheckInterceptor. JSON is parsed with the shared Moshi from ServiceBuilder.
 */
package com.lorrenix.subscriber.network.stripe;

import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.network.interceptors.InternetCheckInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class StripeServiceBuilder {

    /**
     * This is created eagerly when the class loads, so the Retrofit instance exists before the
     * first getStripeWS call.
     */
    private static StripeServiceBuilder instance = new StripeServiceBuilder();

    private Retrofit retrofit;

    private StripeServiceBuilder() {
        retrofit = buildRetrofit();
    }

    public static StripeServiceBuilder getInstance() {
        return instance;
    }

    /**
     * Each call creates a new proxy, but all of them share the same Retrofit and OkHttpClient.
     */
    public static StripeWS getStripeWS() {
        return getInstance().retrofit.create(StripeWS.class);
    }

    private Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("subscriber.stripe.url", "https://api.stripe.com/"))
                .client(buildHttpClient())
                .addConverterFactory(MoshiConverterFactory.create(ServiceBuilder.getMoshi()))
                .build();
    }

    private OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE means this interceptor logs nothing, even though it is installed.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.addNetworkInterceptor(logging);

        // Application interceptors run in the order they were added, so the key is added before
        // the connectivity check runs.
        builder.addInterceptor(new AddStripeKeyInterceptor());
        builder.addInterceptor(new InternetCheckInterceptor());

        return builder.build();
    }
}
