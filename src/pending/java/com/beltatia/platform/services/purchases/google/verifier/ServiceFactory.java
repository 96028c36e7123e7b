package com.beltatia.platform.services.purchases.google.verifier;

import org.jetbrains.annotations.NotNull;

import tennis.core.u03;
import tennis.core.y92;
import tennis.core.zl3;

/**
 * Every service comes from the one client held by retrofitDelegate, which RetrofitProvider builds.
 */
public final class ServiceFactory {

    @NotNull
    public static final ServiceFactory INSTANCE = new ServiceFactory();

    @NotNull
    private static final y92 retrofitDelegate = u03.u(RetrofitProvider.INSTANCE);

    private ServiceFactory() {
    }

    private final zl3 getRetrofit() {
        return (zl3) retrofitDelegate.getValue();
    }

    @NotNull
    public final ReceiptVerifierService getReceiptVerifierService() {
        Object objB = getRetrofit().b(ReceiptVerifierService.class);
        return (ReceiptVerifierService) objB;
    }
}
