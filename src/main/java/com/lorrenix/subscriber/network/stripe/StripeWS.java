/*
 * Declares Stripe token-creation calls, sent as form-encoded POSTs to v1/tokens, for either a full
 * card or a CVC update.
 */
package com.lorrenix.subscriber.network.stripe;

import com.lorrenix.subscriber.entities.responses.StripeTokenResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface StripeWS {
    /**
     * The bracketed field names are Stripe's form convention for nested parameters, such as
     * cvc_update[cvc].
     */
    @FormUrlEncoded
    @POST("v1/tokens")
    Call<StripeTokenResponse> createCVCUpdateToken(
            @Field("cvc_update[cvc]") String cardCvc);

    /**
     * The month and year are sent as plain integers.
     */
    @FormUrlEncoded
    @POST("v1/tokens")
    Call<StripeTokenResponse> createPaymentToken(
            @Field("card[number]") String cardNumber,
            @Field("card[exp_month]") int month,
            @Field("card[exp_year]") int year,
            @Field("card[cvc]") String cvc);
}
