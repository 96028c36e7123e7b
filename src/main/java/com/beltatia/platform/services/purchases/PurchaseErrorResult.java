/*
 * Holds one failed purchase outcome (the SKU, the error kind and a message), all fixed in the
 * constructor; it is the type a listener's onPurchaseError receives.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

public final class PurchaseErrorResult {
    @NotNull private final PurchaseErrorType type;
    @NotNull private final String sku;
    @NotNull private final String errorMessage;
    /**
     * The SKU and the message are both strings, so swapping the first and third arguments still
     * compiles.
     */
    public PurchaseErrorResult(@NotNull String sku,
                               @NotNull PurchaseErrorType type,
                               @NotNull String errorMessage) {
        this.sku = sku;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    @NotNull
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @NotNull
    public final String getSku() {
        return this.sku;
    }

    @NotNull
    public final PurchaseErrorType getType() {
        return this.type;
    }
}
