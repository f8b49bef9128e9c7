/*
 * Builds one shared Retrofit instance when the class loads and hands out service proxies created
 * from it. That Retrofit uses the configured base URL, an OkHttp client with a fixed interceptor
 * chain, and a Moshi converter carrying the app's custom JSON adapters. Each getter calls
 * retrofit.create again, so every caller gets a fresh proxy. All proxies share the same client,
 * converter and interceptors.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.helpers.jsonadapters.CalendarJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.CalendarStringJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.CoverageJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.CreditCardTypeJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.CustomerAcceptanceStatusJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.DispatchStatusJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.PaymentMethodJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.PaymentStatusJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.RealEstateProTypeJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.ReplyTypeJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.ReportTypeJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.ServicerStatusJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.SubscriptionStatusJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.SuspendTypeJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.TaxonomyCoverageStatusJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.TaxonomyQuestionTypeJsonAdapter;
import com.lorrenix.subscriber.helpers.jsonadapters.WarrantyTypeJsonAdapter;
import com.lorrenix.subscriber.network.interceptors.AddHeadersInterceptor;
import com.lorrenix.subscriber.network.interceptors.ForceUpdateInterceptor;
import com.lorrenix.subscriber.network.interceptors.InternetCheckInterceptor;
import com.lorrenix.subscriber.network.interceptors.ReceiveCookiesInterceptor;
import com.squareup.moshi.Moshi;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ServiceBuilder {
    /**
     * Created eagerly during class initialization, which the JVM runs once, so every caller sees
     * this one instance; its retrofit field initializer builds the HTTP client and Moshi in that
     * single constructor run.
     */
    private static ServiceBuilder instance = new ServiceBuilder();
    private Retrofit retrofit = buildRetrofit();

    private ServiceBuilder() {
    }

    public static ServiceBuilder getInstance() {
        return instance;
    }

    /**
     * Each getter returns a new proxy of the named interface backed by the shared Retrofit;
     * callers may keep the proxy or ask for another.
     */
    public static SubscriberWS getSubscriberWS() {
        return getInstance().retrofit.create(SubscriberWS.class);
    }

    public static SubscriptionWS getSubscriptionWS() {
        return getInstance().retrofit.create(SubscriptionWS.class);
    }

    public static ProductWS getProductWS() {
        return getInstance().retrofit.create(ProductWS.class);
    }

    public static TaxonomyWS getTaxonomyWS() {
        return getInstance().retrofit.create(TaxonomyWS.class);
    }

    public static AppointmentWS getAppointmentWS() {
        return getInstance().retrofit.create(AppointmentWS.class);
    }

    public static DispatchWS getDispatchWS() {
        return getInstance().retrofit.create(DispatchWS.class);
    }

    public static PushNotificationWS getPushNotificationWS() {
        return getInstance().retrofit.create(PushNotificationWS.class);
    }

    public static CreditCardWS getCreditCardWS() {
        return getInstance().retrofit.create(CreditCardWS.class);
    }

    public static CopayWS getCopayWS() {
        return getInstance().retrofit.create(CopayWS.class);
    }

    public static SuperWS getSuperWS() {
        return getInstance().retrofit.create(SuperWS.class);
    }

    public static RateWS getRateWS() {
        return getInstance().retrofit.create(RateWS.class);
    }
    public static ServicerWS getServicerWS() {
        return getInstance().retrofit.create(ServicerWS.class);
    }

    private Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(NetworkConstants.BASE_URL)
                .client(buildHttpClient())
                .addConverterFactory(MoshiConverterFactory.create(getMoshi()))
                .build();
    }

    /**
     * Public and static, so other code can get a Moshi with the same adapters; it builds a new
     * instance on each call. Moshi consults added adapters before its built-in ones, so these take
     * precedence for the types they handle.
     */
    public static Moshi getMoshi() {
        return new Moshi.Builder()
                .add(new CalendarJsonAdapter())
                .add(new CalendarStringJsonAdapter())
                .add(new CoverageJsonAdapter())
                .add(new CreditCardTypeJsonAdapter())
                .add(new CustomerAcceptanceStatusJsonAdapter())
                .add(new DispatchStatusJsonAdapter())
                .add(new PaymentMethodJsonAdapter())
                .add(new PaymentStatusJsonAdapter())
                .add(new RealEstateProTypeJsonAdapter())
                .add(new ReplyTypeJsonAdapter())
                .add(new ReportTypeJsonAdapter())
                .add(new ServicerStatusJsonAdapter())
                .add(new SubscriptionStatusJsonAdapter())
                .add(new SuspendTypeJsonAdapter())
                .add(new TaxonomyCoverageStatusJsonAdapter())
                .add(new TaxonomyQuestionTypeJsonAdapter())
                .add(new WarrantyTypeJsonAdapter())
                .build();
    }

    /**
     * Application interceptors run in the order added, so a request passes AddHeaders,
     * InternetCheck, ReceiveCookies, then ForceUpdate before reaching the network, and the
     * response returns through them in reverse.
     */
    private OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Network interceptors run after the application ones and see each network request,
        // including redirects and retries; at Level.NONE this one logs nothing.
        builder.addNetworkInterceptor(new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE));
        builder.addInterceptor(new AddHeadersInterceptor());
        builder.addInterceptor(new InternetCheckInterceptor());
        builder.addInterceptor(new ReceiveCookiesInterceptor());
        builder.addInterceptor(new ForceUpdateInterceptor());
        return builder.build();
    }
}
