package com.lorrenix.subscriber.network.interceptors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrenix.subscriber.SuperApp;
import com.lorrenix.subscriber.helpers.NoInternetException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a call at once with NoInternetException when the device has no connected network, so the
 * callers can show the no-internet message instead of waiting for a timeout. Without an
 * application (nothing to ask) the request goes through unchecked.
 */
public class InternetCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!isConnected()) {
            throw new NoInternetException();
        }

        return chain.proceed(chain.request());
    }

    private boolean isConnected() {
        SuperApp app = SuperApp.getInstance();
        if (app == null) {
            return true;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
