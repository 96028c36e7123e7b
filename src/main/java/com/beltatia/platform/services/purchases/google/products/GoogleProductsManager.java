/*
 * Contract for loading store product details through a BillingClient, caching them, exposing them
 * as ProductInfo and filling BillingFlowParams for a purchase or a subscription replacement. A
 * caller queries details, passes the returned list to addProducts, then uses the cached entries to
 * build launch parameters.
 */
package com.beltatia.platform.services.purchases.google.products;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductsRetriever;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public interface GoogleProductsManager extends ProductsRetriever {
    @NotNull
    List<ProductInfo> getProductInfoList();

    boolean isEmpty();

    /**
     * The callback receives the billing result, the fetched details and the IDs the store could
     * not fetch.
     */
    void queryProductDetails(@NotNull BillingClient billingClient,
            @NotNull String productType,
            @NotNull List<String> productIds,
            @NotNull Function3<BillingResult, List<ProductDetails>, List<String>, Unit> callback);

    void addProducts(@NotNull List<? extends Object> productDetailsList);

    void setUpdateParams(@NotNull BillingFlowParams.Builder builder, @NotNull String oldPurchaseToken);

    void setDetails(@NotNull BillingFlowParams.Builder builder, @NotNull String productId);
}
