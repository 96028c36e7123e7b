package com.beltatia.platform.services.purchases.google.consumer;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import tennis.core.el1;
import tennis.core.qp1;
import tennis.core.sp1;
import tennis.core.u03;
import tennis.core.u15;
import tennis.core.y92;
import tennis.core.zl3;

/**
 * Single shared instance. The factory lambda only builds the client; getRetrofit reads it through
 * the delegate's getValue().
 */
public final class ServiceFactory {

    @NotNull
    private static final y92 retrofitDelegate$delegate;

    @NotNull
    public static final ServiceFactory INSTANCE;

    static {
        INSTANCE = new ServiceFactory();

        el1 retrofitFactory = () -> {
            u15 builder = new u15(3);

            qp1 gson = new qp1();
            sp1 converterFactory = new sp1(gson);
            ((ArrayList) builder.d).add(converterFactory);
            builder.a("https://receipts-storage.example/");

            return builder.b();
        };
        retrofitDelegate$delegate = u03.u(retrofitFactory);
    }

    private ServiceFactory() {
    }

    /**
     * Each call asks that client for a PurchaseConsumerService implementation.
     */
    @NotNull
    public final PurchaseConsumerService getPurchaseConsumerService() {
        Object service = INSTANCE.getRetrofit().b(PurchaseConsumerService.class);

        return (PurchaseConsumerService) service;
    }

    private final zl3 getRetrofit() {
        return (zl3) retrofitDelegate$delegate.getValue();
    }
}
