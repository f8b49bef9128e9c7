/*
 * Declares a Retrofit GET that fetches the copay for one taxonomy id and one subscription id, sent
 * as query parameters and parsed into CopayResponse.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.responses.CopayResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CopayWS {

    @GET("api/web/subscriber/copay")
    Call<CopayResponse> fetchCopayValue(@Query("taxonomyId") int taxonomyId,
                                        @Query("subscriptionId") int subscriptionId);
}
