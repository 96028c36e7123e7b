/*
 * Singleton that creates ReceiptVerifierService proxies. The Retrofit instance is built once, on
 * first use, through LazyKt.lazy with RetrofitProvider, whose default mode is synchronized. Each
 * getReceiptVerifierService call creates a new proxy from that instance.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import org.jetbrains.annotations.NotNull;

import kotlin.LazyKt;
import kotlin.Lazy;
import retrofit2.Retrofit;

public final class ServiceFactory {

    @NotNull
    public static final ServiceFactory INSTANCE = new ServiceFactory();

    @NotNull
    private static final Lazy retrofitDelegate = LazyKt.lazy(RetrofitProvider.INSTANCE);

    private ServiceFactory() {
    }

    private final Retrofit getRetrofit() {
        return (Retrofit) retrofitDelegate.getValue();
    }

    @NotNull
    public final ReceiptVerifierService getReceiptVerifierService() {
        Object objB = getRetrofit().create(ReceiptVerifierService.class);
        return (ReceiptVerifierService) objB;
    }
}
