/*
 * Immutable record of one restored purchase: its SKU, its order ID and an expiration value held as
 * a long.
 */
package com.beltatia.platform_unity.services.purchases;

import org.jetbrains.annotations.NotNull;

public final class RestoredPurchase {
    @NotNull
    private final String OrderId;
    @NotNull
    private final String Sku;
    private final long ExpirationDate;

    public final long getExpirationDate() {
        return this.ExpirationDate;
    }

    @NotNull
    public final String getOrderId() {
        return this.OrderId;
    }

    @NotNull
    public final String getSku() {
        return this.Sku;
    }

    /**
     * Sku and OrderId must be non-null or getClass throws; ExpirationDate is stored unchecked, so
     * zero or negative values pass through.
     */
    public RestoredPurchase(@NotNull String Sku, @NotNull String OrderId, long ExpirationDate) {
        Sku.getClass();
        OrderId.getClass();
        this.Sku = Sku;
        this.OrderId = OrderId;
        this.ExpirationDate = ExpirationDate;
    }
}
