/*
 * Retrofit interface for the purchase-consume call, written in compiled suspend-function form with
 * a trailing Continuation.
 */
package com.beltatia.platform.services.purchases.google.consumer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Response;
import kotlin.coroutines.Continuation;
import retrofit2.http.POST;
import retrofit2.http.Body;
import retrofit2.http.QueryMap;
import retrofit2.http.HeaderMap;

public interface PurchaseConsumerService {

    /**
     * Annotations decide, not names: the first map is sent as URL query parameters and the second
     * as HTTP headers, and the response body is parsed as the request body type.
     */
    @POST("v1/google/purchase/consume")
    Object consumePurchase(@NotNull @QueryMap Map<String, String> headers,
                           @NotNull @HeaderMap Map<String, String> queryParams,
                           @NotNull @Body PurchaseConsumerRequestBody body,
                           @NotNull Continuation<? super Response<PurchaseConsumerRequestBody>> continuation);
}
