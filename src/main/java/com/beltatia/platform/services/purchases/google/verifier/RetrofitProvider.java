/*
 * Builds the Retrofit instance used by ServiceFactory's lazy delegate, with a Gson converter for
 * bodies and a fixed base URL. Because ReceiptVerifierService takes an @Url argument, a full
 * address passed on each call takes the place of that base.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import kotlin.jvm.functions.Function0;
import com.google.gson.Gson;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;
import kotlin.jvm.internal.Lambda;

final class RetrofitProvider extends Lambda implements Function0 {
    public static final RetrofitProvider INSTANCE = new RetrofitProvider();

    public RetrofitProvider() {
        super(0);
    }

    @Override
    public final Retrofit invoke() {
        Retrofit.Builder builder = new Retrofit.Builder();
        Gson gson = new Gson();
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
        builder.addConverterFactory(converterFactory);
        builder.baseUrl("https://receipts-verifier-1.example");
        return builder.build();
    }
}
