package com.beltatia.platform.services.purchases.google.verifier;

import java.util.ArrayList;

import tennis.core.el1;
import tennis.core.qp1;
import tennis.core.sp1;
import tennis.core.u15;
import tennis.core.z82;
import tennis.core.zl3;

/**
 * Each invoke builds a separate client with one converter factory and a fixed base URL.
 * ServiceFactory reaches it only through retrofitDelegate.
 */
final class RetrofitProvider extends z82 implements el1 {
    public static final RetrofitProvider INSTANCE = new RetrofitProvider();

    public RetrofitProvider() {
        super(0);
    }

    @Override
    public final zl3 invoke() {
        u15 builder = new u15(3);
        qp1 gson = new qp1();
        sp1 converterFactory = new sp1(gson);
        ((ArrayList) builder.d).add(converterFactory);
        builder.a("https://receipts-verifier-1.example");
        return builder.b();
    }
}
