/*
 * Pairs a product SKU with whether the request is for a subscription; both are fixed at
 * construction and read back through getters.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

public final class PurchaseRequestInfo {
    @NotNull private final String sku;
    private final boolean isSubscription;
    public PurchaseRequestInfo(@NotNull String sku, boolean isSubscription) {
        this.sku = sku;
        this.isSubscription = isSubscription;
    }

    public final boolean isSubscription() {
        return this.isSubscription;
    }

    @NotNull
    public final String getSku() {
        return this.sku;
    }

}
