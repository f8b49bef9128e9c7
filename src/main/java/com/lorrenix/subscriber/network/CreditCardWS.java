/*
 * Declares the Retrofit calls for the subscriber's stored credit cards: listing them, creating a
 * card tied to a subscription, replacing a card by its id, and attaching a card to a subscription.
 * Request bodies are serialized, and CreditCard responses parsed, by the Moshi converter that
 * ServiceBuilder installs.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.requests.CreateCreditCardRequest;
import com.lorrenix.subscriber.entities.requests.ReplaceCreditCardRequest;
import com.lorrenix.subscriber.entities.requests.SetCreditCardRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CreditCardWS {

    @GET("api/web/subscriber/subscriber_credit_cards")
    Call<List<CreditCard>> getCreditCards();

    /**
     * The POST here and the PATCH below hit the same subscription path and differ only in HTTP
     * verb and body type.
     */
    @POST("api/web/subscriber/subscriptions/{subscriptionId}/subscriber_credit_card")
    Call<CreditCard> createCreditCardForSubscription(@Path("subscriptionId") int subscriptionId,
                                                     @Body CreateCreditCardRequest createCreditCardRequest);

    @PUT("api/web/subscriber/subscriber_credit_cards/{subscriberCreditCardId}")
    Call<CreditCard> replaceCreditCard(@Path("subscriberCreditCardId") int subscriberCreditCardId,
                                       @Body ReplaceCreditCardRequest replaceCreditCardRequest);

    @PATCH("api/web/subscriber/subscriptions/{subscriptionId}/subscriber_credit_card")
    Call<CreditCard> setCreditCardForSubscription(@Path("subscriptionId") int subscriptionId,
                                                  @Body SetCreditCardRequest createCreditCardRequest);
}
