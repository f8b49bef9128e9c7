/*
 * Declares the Retrofit calls for taxonomy data. A taxonomy is fetched by type string and
 * subscription id. Its numeric id then keys the questions, problems, recalls, covered items and
 * feedback lookups. Path values fill {…} segments, and @Query values are appended as ?name=value.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.CoveredItemTOC;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.MarketplaceItem;
import com.lorrenix.subscriber.entities.Taxonomy;
import com.lorrenix.subscriber.entities.TaxonomyInspectionProtection;
import com.lorrenix.subscriber.entities.TaxonomyProblem;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.entities.requests.TaxonomyFeedbackRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TaxonomyWS {
    /**
     * The type string becomes a path segment, which Retrofit URL-encodes by default. A value
     * containing "/" is therefore encoded rather than adding a segment.
     */
    @GET("api/web/subscriber/taxonomies/{type}/subscription/{subscriptionId}")
    Call<Taxonomy> getTaxonomy(@Path("type") String taxonomyType, @Path("subscriptionId") int subscriptionId);

    /**
     * This is sent as api/web/subscriber/taxonomy_questions?taxonomyId=7 for taxonomyId 7.
     */
    @GET("api/web/subscriber/taxonomy_questions")
    Call<List<TaxonomyQuestion>> getTaxonomyQuestions(@Query("taxonomyId") int taxonomyId);

    @GET("api/web/subscriber/taxonomy_problems")
    Call<List<TaxonomyProblem>> getTaxonomyProblems(@Query("taxonomyId") int taxonomyId);

    @GET("api/web/subscriber/dispatches_subscriptions/{subscriptionId}/taxonomy/{taxonomyId}/potential_recall")
    Call<List<Dispatch>> getPotentialRecalls(@Path("subscriptionId") int subscriptionId, @Path("taxonomyId") int taxonomyId);

    /**
     * This method and getPlanOptionalCoveredItems return the same CoveredItemTOC type but read
     * from different paths. One reads plan-included items, the other reads optional coverage
     * items.
     */
    @GET("api/web/subscriber/plan_covered_items/subscriptions/{subscriptionId}/taxonomies/{taxonomyId}")
    Call<List<CoveredItemTOC>> getPlanCoveredItems(@Path("subscriptionId") int subscriptionId, @Path("taxonomyId") int taxonomyId);

    @GET("api/web/subscriber/subscriptions_plan_optional_coverage_items/subscriptions/{subscriptionId}/taxonomies/{taxonomyId}")
    Call<List<CoveredItemTOC>> getPlanOptionalCoveredItems(@Path("subscriptionId") int subscriptionId, @Path("taxonomyId") int taxonomyId);

    /**
     * Here subscriptionId is a query parameter, unlike the path-based calls above.
     */
    @GET("api/web/subscriber/maintenance-marketplace")
    Call<List<MarketplaceItem>> getMarketplaceItems(@Query("subscriptionId") int subscriptionId);

    @POST("api/web/subscriber/taxonomies/subscriber-taxonomy-feedback")
    Call<Object> sendTaxonomyFeedback(@Body TaxonomyFeedbackRequest taxonomyFeedbackRequest);

    /**
     * This lookup is keyed by property id instead of subscription id.
     */
    @GET("api/web/subscriber/property/{propertyId}/taxonomy/{taxonomyId}")
    Call<TaxonomyInspectionProtection> getInspectionProtection(@Path("propertyId") int propertyId, @Path("taxonomyId") int taxonomyId);
}
