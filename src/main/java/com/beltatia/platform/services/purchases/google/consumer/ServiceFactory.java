/*
 * Singleton that builds one Gson-backed Retrofit client on first use and hands out
 * PurchaseConsumerService proxies created from it.
 */
package com.beltatia.platform.services.purchases.google.consumer;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function0;
import com.google.gson.Gson;
import retrofit2.converter.gson.GsonConverterFactory;
import kotlin.LazyKt;
import retrofit2.Retrofit;
import kotlin.Lazy;

public final class ServiceFactory {

    @NotNull
    private static final Lazy retrofitDelegate$delegate;

    @NotNull
    public static final ServiceFactory INSTANCE;

    /**
     * The consume server's address, read when the client is first built; a host points it elsewhere
     * before the first consume.
     */
    @NotNull
    public static String baseUrl = "https://receipts-storage.example/";

    static {
        INSTANCE = new ServiceFactory();

        // baseUrl is read only when this runs, so changes made afterwards have no effect; the
        // service's relative path is resolved against it.
        Function0 retrofitFactory = () -> {
            Retrofit.Builder builder = new Retrofit.Builder();

            Gson gson = new Gson();
            GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
            builder.addConverterFactory(converterFactory);
            builder.baseUrl(baseUrl);

            return builder.build();
        };
        // Kotlin's default lazy is synchronized, so concurrent first calls still build a single
        // client.
        retrofitDelegate$delegate = LazyKt.lazy(retrofitFactory);
    }

    private ServiceFactory() {
    }

    @NotNull
    public final PurchaseConsumerService getPurchaseConsumerService() {
        // Each call makes a fresh proxy, but all proxies share the one lazily built client.
        Object service = INSTANCE.getRetrofit().create(PurchaseConsumerService.class);

        return (PurchaseConsumerService) service;
    }

    private final Retrofit getRetrofit() {
        return (Retrofit) retrofitDelegate$delegate.getValue();
    }
}
