/*
 * Retrofit coroutine endpoint for receipt checks: a POST to a full URL given on each call, with
 * query parameters, headers and a JSON body, suspending until a Response wrapping
 * ReceiptVerifierResponse arrives.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Response;
import kotlin.coroutines.Continuation;
import retrofit2.http.POST;
import retrofit2.http.Body;
import retrofit2.http.QueryMap;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

public interface ReceiptVerifierService {

    @POST
    Object validateReceipt(@Url @NotNull String str, @QueryMap @NotNull Map<String, String> map, @HeaderMap @NotNull Map<String, String> map2, @Body @NotNull ReceiptVerifierBody receiptVerifierBody, @NotNull Continuation<? super Response<ReceiptVerifierResponse>> continuation);
}
