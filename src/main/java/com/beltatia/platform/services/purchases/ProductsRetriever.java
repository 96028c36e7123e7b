package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Callers must handle null for any SKU that is not available.
 */
public interface ProductsRetriever {

    /**
     * Returns the product info for the given SKU, or null if it is not available.
     */
    @Nullable
    public abstract ProductInfo getProductInfo(@NotNull String itemSku);
}
