/*
 * Declares the Retrofit endpoints for the signed-in subscriber's account: login, profile, email
 * and password changes, password reset, the subscription systems, the real estate pros, the stored
 * credit card, the activity survey and savings. Each method only describes a request, and the
 * returned Call runs nothing until it is executed or enqueued. Session state is kept outside this
 * interface. The auth cookie that AddHeadersInterceptor attaches comes from the login response,
 * when ReceiveCookiesInterceptor is on the client that builds it.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.RealEstatePro;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.SubscriptionSystem;
import com.lorrenix.subscriber.entities.SurveyTag;
import com.lorrenix.subscriber.entities.requests.AddCreditCardRequest;
import com.lorrenix.subscriber.entities.requests.ChangeEmailRequest;
import com.lorrenix.subscriber.entities.requests.ChangePasswordRequest;
import com.lorrenix.subscriber.entities.requests.LoginRequest;
import com.lorrenix.subscriber.entities.requests.ResetPasswordRequest;
import com.lorrenix.subscriber.entities.requests.SendFeedbackRequest;
import com.lorrenix.subscriber.entities.requests.UpdateProfileRequest;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.entities.responses.SavingsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface SubscriberWS {
    /**
     * The Set-Cookie header of this response is where the auth cookie is expected to arrive. Later
     * calls here depend on that cookie being stored and sent back.
     */
    @POST("api/web/sessions")
    Call<Subscriber> login(@Body LoginRequest loginRequest);

    @GET("api/web/subscriber/me")
    Call<Subscriber> getSubscriberData();

    @POST("api/web/password_resets")
    Call<ResponseMessage> resetPassword(@Body ResetPasswordRequest resetPasswordRequest);

    @GET("api/web/subscriber/subscription_systems")
    Call<List<SubscriptionSystem>> getSystems();

    /**
     * This hits the same path as getSystems, with the query fixed in the annotation. Because it is
     * constant, no caller argument can change or drop it.
     */
    @GET("api/web/subscriber/subscription_systems?concierge=true")
    Call<List<SubscriptionSystem>> getConciergeSystems();

    @GET("api/web/subscriber/real_estate_pros")
    Call<List<RealEstatePro>> getRealEstatePros();

    @PUT("api/web/subscriber/email")
    Call<Subscriber> changeEmail(@Body ChangeEmailRequest request);

    @PUT("api/web/subscriber/password")
    Call<Subscriber> changePassword(@Body ChangePasswordRequest request);

    @PUT("api/web/subscriber/profile")
    Call<Subscriber> updateProfile(@Body UpdateProfileRequest request);

    /**
     * A GET on the collection path returns a single CreditCard, not a list. The response body is
     * mapped as one object.
     */
    @GET("api/web/subscriber/credit_cards")
    Call<CreditCard> getCreditCard();

    @POST("api/web/subscriber/credit_cards")
    Call<CreditCard> addCreditCard(@Body AddCreditCardRequest request);

    @GET("api/web/subscriber/activity_survey_tags")
    Call<List<SurveyTag>> getSurveyTags();

    /**
     * Call<Object> leaves the response body unmapped to any entity type, so only the request's
     * success or failure carries meaning.
     */
    @POST("api/web/subscriber/activity-survey/dismiss")
    Call<Object> dismissSurveyFeedback();

    @POST("api/web/subscriber/activity-survey")
    Call<Object> sendSurveyFeedback(@Body SendFeedbackRequest request);

    @GET("api/web/subscriber/savings")
    Call<SavingsResponse> getSavings();
}
