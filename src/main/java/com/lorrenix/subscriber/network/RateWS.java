/*
 * Declares Retrofit calls for dispatch ratings: fetching the available rating tags, and
 * submitting, dismissing or super-rating a dispatch. Each dispatch call is keyed by confirmation
 * number and returns a Dispatch.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.entities.requests.RatingRequest;
import com.lorrenix.subscriber.entities.requests.RatingSuperRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface RateWS {

    /**
     * The leading slash resolves this path from the host root rather than after the base URL's
     * path.
     */
    @GET("/api/web/subscriber/rating_tags")
    Call<List<RatingTag>> getRatingTags();

    @PUT("api/web/subscriber/dispatches/{confirmationNumber}/rating")
    Call<Dispatch> rate(@Path("confirmationNumber") String confirmationNumber,
                        @Body RatingRequest updateRequest);

    /**
     * Sends no body; Retrofit supplies an empty one for the PUT.
     */
    @PUT("api/web/subscriber/dispatches/{confirmationNumber}/rating_dismiss")
    Call<Dispatch> dismissRating(@Path("confirmationNumber") String confirmationNumber);

    /**
     * Rates the service itself, separately from the servicer rating on the path above.
     */
    @PUT("api/web/subscriber/dispatches/{confirmationNumber}/super-rating")
    Call<Dispatch> rateSuper(@Path("confirmationNumber") String confirmationNumber,
                             @Body RatingSuperRequest updateRequest);
}
