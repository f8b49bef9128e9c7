/*
 * Declares the Retrofit calls behind a dispatch's lifecycle: listing past and upcoming dispatches,
 * reading one with its answers, charges and payment details, creating and cancelling it, uploading
 * or deleting problem-report images, handling Oop charge requests, tracking and paying. Most calls
 * are keyed by a string confirmation number. Creation uses an int subscription id, charge
 * decisions use an int charge request id, and logs use an int problem report id. Each method
 * returns an unexecuted Call that the caller must execute or enqueue.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.ChargeRequest;
import com.lorrenix.subscriber.entities.ChargeRequestDetails;
import com.lorrenix.subscriber.entities.CustomerAcceptanceAnswer;
import com.lorrenix.subscriber.entities.DeclineReason;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchLogItem;
import com.lorrenix.subscriber.entities.Estimate;
import com.lorrenix.subscriber.entities.LocationUpdate;
import com.lorrenix.subscriber.entities.OcrMetadata;
import com.lorrenix.subscriber.entities.PaymentDetails;
import com.lorrenix.subscriber.entities.requests.CompletionUpdateRequest;
import com.lorrenix.subscriber.entities.requests.CreateDispatchRequest;
import com.lorrenix.subscriber.entities.requests.CreateSupportTickerRequest;
import com.lorrenix.subscriber.entities.requests.DeleteImageRequest;
import com.lorrenix.subscriber.entities.requests.OcrRequest;
import com.lorrenix.subscriber.entities.requests.OopChargeAcceptRequest;
import com.lorrenix.subscriber.entities.requests.OopChargeDeclineRequest;
import com.lorrenix.subscriber.entities.requests.UploadImageRequest;
import com.lorrenix.subscriber.entities.responses.AnswerResponse;
import com.lorrenix.subscriber.entities.responses.DispatchesResponse;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.entities.responses.UploadImageResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface DispatchWS {

    /**
     * Both list calls hit one path and differ only in the fixed statusCategory value written into
     * the URL.
     */
    @GET("api/web/subscriber/dispatches?statusCategory=closed")
    Call<DispatchesResponse> getPastDispatches();

    @GET("api/web/subscriber/dispatches?statusCategory=upcoming")
    Call<DispatchesResponse> getUpcomingDispatches();

    @GET("api/web/subscriber/dispatches/{confirmationNumber}")
    Call<Dispatch> getDispatch(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/subscriber/problem_report_answers/{confirmationNumber}")
    Call<AnswerResponse> getAnswers(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/subscriber/dispatches/{confirmationNumber}/charges")
    Call<List<ChargeRequest>> getChargeRequests(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/subscriber/dispatches/{confirmationNumber}/charge_details")
    Call<PaymentDetails> getPaymentDetails(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/customer_acceptance_answers")
    Call<List<CustomerAcceptanceAnswer>> getCustomerAcceptanceAnswers();

    @PUT("api/web/subscriber/dispatches/{confirmationNumber}/customer-acceptance")
    Call<Dispatch> updateDispatchCompletionStatus(@Path("confirmationNumber") String confirmationNumber,
                                                  @Body CompletionUpdateRequest updateRequest);

    @PUT("api/web/subscriber/dispatches/{confirmationNumber}/cancel")
    Call<ResponseMessage> cancelDispatch(@Path("confirmationNumber") String confirmationNumber);

    @POST("api/web/subscriber/problem_report_answers/images")
    Call<UploadImageResponse> uploadImage(@Body UploadImageRequest repairRequest);

    @HTTP(method = "DELETE", path = "api/web/subscriber/problem_report_answers/images", hasBody = true)
    Call<ResponseMessage> deleteImage(@Body DeleteImageRequest repairRequest);

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path
     * segment of the base URL; with the default base URL the resulting address is the same.
     */
    @POST("/api/web/subscriber/ocr")
    Call<OcrMetadata> getOcrInfo(@Body OcrRequest ocrRequest);

    /**
     * New dispatches hang off a subscription id, while the recall dispatch below hangs off a
     * claim's confirmation number; both send a CreateDispatchRequest.
     */
    @POST("api/web/subscriber/subscriptions/{subscriptionId}/dispatches")
    Call<Dispatch> createDispatch(@Path("subscriptionId") int subscriptionId,
                                  @Body CreateDispatchRequest createDispatchRequest);

    @POST("api/web/subscriber/claims/{confirmationNumber}/dispatches/recall")
    Call<Dispatch> createRecallDispatch(@Path("confirmationNumber") String confirmationNumber,
                                        @Body CreateDispatchRequest createDispatchRequest);

    @POST("api/web/support_services")
    Call<ResponseMessage> createSupportServiceTicket(@Body CreateSupportTickerRequest createSupportTicketRequest);

    @PATCH("api/web/subscriber/charge_requests/accept/{chargeRequestId}")
    Call<ChargeRequestDetails> acceptChargeRequest(@Path("chargeRequestId") int chargeReqeustId,
                                                   @Body OopChargeAcceptRequest acceptRequest);

    /**
     * Declared as Call<Object>, so Moshi parses the response body into untyped values (maps,
     * lists, strings, numbers) rather than into an entity.
     */
    @PATCH("api/web/subscriber/charge_requests/decline/{chargeRequestId}")
    Call<Object> declineChargeRequest(@Path("chargeRequestId") int chargeReqeustId,
                                      @Body OopChargeDeclineRequest declineRequest);

    @GET("api/web/subscriber/charge_requests/decline_reasons")
    Call<List<DeclineReason>> getDeclineReasons();

    /**
     * Unlike the other paths, this one sits outside api/web, though it still resolves relative to
     * the base URL.
     */
    @GET("tracker/{confirmationNumber}/coordinates")
    Call<LocationUpdate> getStartCoordinates(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/subscriber/charge_requests/pending/{confirmationNumber}")
    Call<ChargeRequestDetails> getPendingOopChargeRequestDetails(@Path("confirmationNumber") String confirmationNumber);

    @GET("api/web/subscriber/dispatches_log/{problemReportId}/status")
    Call<List<DispatchLogItem>> getDispatchLogs(@Path("problemReportId") int problemReportId);

    @GET("api/web/subscriber/dispatch/{confirmationNumber}/estimate")
    Call<Estimate> getEstimate(@Path("confirmationNumber") String confirmationNumber);

    @POST("api/web/subscriber/dispatches/{confirmationNumber}/payment")
    Call<Dispatch> pay(@Path("confirmationNumber") String confirmationNumber);
}
