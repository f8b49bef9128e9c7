/*
 * Describes Retrofit calls scoped to the subscriber's subscriptions. There is one call that lists
 * them, and the others address one subscription by its numeric id, filled into the
 * {subscriptionId} path segment. An id taken from getSubscriptions is the natural input for the
 * per-subscription calls.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.Contact;
import com.lorrenix.subscriber.entities.FailedPayment;
import com.lorrenix.subscriber.entities.OptionalCoverageItem;
import com.lorrenix.subscriber.entities.Subscription;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface SubscriptionWS {
    @GET("api/web/subscriber/subscriptions")
    Call<List<Subscription>> getSubscriptions();

    /**
     * The int id is written into the path. For example, 42 gives
     * api/web/subscriber/subscriptions/42/subscriptions_plan_optional_coverage_items.
     */
    @GET("api/web/subscriber/subscriptions/{subscriptionId}/subscriptions_plan_optional_coverage_items")
    Call<List<OptionalCoverageItem>> getOptionalCoverageItems(@Path("subscriptionId") int subscriptionId);

    @GET("api/web/subscriber/subscriptions/{subscriptionId}/failed_payments")
    Call<List<FailedPayment>> getFailedPayments(@Path("subscriptionId") int subscriptionId);

    /**
     * PATCH with no body. The path alone names the action, and the updated Subscription is
     * returned.
     */
    @PATCH("api/web/subscriber/subscriptions/{subscriptionId}/unsuspend")
    Call<Subscription> unsuspendSubscription(@Path("subscriptionId") int subscriptionId);

    /**
     * The Contact is serialized as the request body and replaces the secondary contact of that
     * subscription.
     */
    @PUT("api/web/subscriber/subscriptions/{subscriptionId}/secondary_contact")
    Call<Subscription> updateSecondaryContact(@Path("subscriptionId") int subscriptionId, @Body Contact contact);

}
