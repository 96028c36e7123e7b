package com.beltatia.platform.services.purchases.google.consumer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.fl3;
import tennis.core.ij0;
import tennis.core.j23;
import tennis.core.mw;
import tennis.core.vd3;
import tennis.core.wq1;

public interface PurchaseConsumerService {

    /**
     * The endpoint path is relative, with no leading slash. Headers, query parameters and body are
     * all non-null.
     */
    @j23("v1/google/purchase/consume")
    @Nullable
    Object consumePurchase(@NotNull @vd3 Map<String, String> headers,
                           @NotNull @wq1 Map<String, String> queryParams,
                           @NotNull @mw PurchaseConsumerRequestBody body,
                           @NotNull ij0<? super fl3<PurchaseConsumerRequestBody>> continuation);
}
