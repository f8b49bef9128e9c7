package com.lorrenix.subscriber.network.interceptors;

import android.content.Intent;

import com.lorrenix.subscriber.SuperApp;
import com.lorrenix.subscriber.activities.ForceUpdateActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The server answers 426 (Upgrade Required) when it no longer accepts this client's version. The
 * app then replaces its whole task with ForceUpdateActivity. The response itself is returned
 * unchanged, so the caller still sees the error.
 */
public class ForceUpdateInterceptor implements Interceptor {

    public static final int HTTP_UPGRADE_REQUIRED = 426;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        if (response.code() == HTTP_UPGRADE_REQUIRED) {
            SuperApp app = SuperApp.getInstance();
            if (app != null) {
                Intent intent = new Intent(app, ForceUpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(intent);
            }
        }

        return response;
    }
}
