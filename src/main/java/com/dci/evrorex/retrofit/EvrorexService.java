/*
 * Declares the server's subscription-price call for Retrofit and builds a client for it.
 * getNormalServices reads the base URL property on each call, so setting it beforehand, as the
 * local test server does, redirects every client built afterwards.
 */
package com.dci.evrorex.retrofit;

import com.garvalix.model.SubscriptionPriceResponse;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The app server's API. */
public interface EvrorexService {

    /** System property that holds the server's base URL. */
    String BASE_URL_PROPERTY = "evrorex.base.url";

    @GET("subscription-price")
    Call<SubscriptionPriceResponse> getSubscriptionPrice(@Query("magazineId") String magazineId,
                                                         @Query("version") String version);

    static EvrorexService getNormalServices() {
        // Retrofit rejects a base URL that does not end in a slash, so the default keeps one.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EvrorexService.class);
    }
}
