/*
 * Declares a single unauthenticated-looking check that returns the server's API version
 * information.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.responses.ApiCheckResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface SuperWS {
    @GET("api/web/api_check")
    Call<ApiCheckResponse> getApiVersion();
}
