/*
 * Declares the Retrofit calls for the product catalogue: a GET listing every Product and a GET of
 * one product's details by its int id.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.Product;
import com.lorrenix.subscriber.entities.responses.ProductDetailsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ProductWS {

    @GET("api/web/products")
    Call<List<Product>> getProducts();

    @GET("api/web/products/{productId}/details")
    Call<ProductDetailsResponse> getProductDetails(@Path("productId") int productId);
}
