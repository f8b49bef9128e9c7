/*
 * Declares Retrofit GETs for a servicer, keyed by its int id: one returns ServicerMetrics from the
 * metrics path, the other returns the Servicer details.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.Servicer;
import com.lorrenix.subscriber.entities.ServicerMetrics;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ServicerWS {
    // Get servicer metrics
    @GET("api/web/subscriber/servicers/{servicerId}/metrics")
    Call<ServicerMetrics> getServicerMetrics(@Path("servicerId") int servicerId);

    @GET("api/web/subscriber/servicers/{servicerId}")
    Call<Servicer> getServicerDetails(@Path("servicerId") int servicerId);
}
