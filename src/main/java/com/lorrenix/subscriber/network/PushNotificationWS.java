/*
 * Declares Retrofit calls to register, update and revoke a push token; all three use the same path
 * and differ only by HTTP verb.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.requests.RegisterPushTokenRequest;
import com.lorrenix.subscriber.entities.requests.UpdatePushTokenRequest;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface PushNotificationWS {

    @POST("api/web/subscriber/push_tokens")
    Call<ResponseMessage> registerPushToken(@Body RegisterPushTokenRequest registerPushTokenRequest);

    @PUT("api/web/subscriber/push_tokens")
    Call<ResponseMessage> updatePushToken(@Body UpdatePushTokenRequest updatePushTokenRequest);

    @DELETE("api/web/subscriber/push_tokens")
    Call<ResponseMessage> revokePushToken(@Query("token") String token);
}
