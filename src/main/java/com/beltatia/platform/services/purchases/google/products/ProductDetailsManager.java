/*
 * Caches Play Billing ProductDetails keyed by product ID and turns them into ProductInfo or
 * purchase-flow parameters. Results of queryProductDetails are only handed to the caller's
 * callback and never stored; the cache changes only when addProducts replaces it. getProductInfo,
 * getProductInfoList, isEmpty and setDetails all read that one map, so they find nothing until
 * addProducts has run.
 */
package com.beltatia.platform.services.purchases.google.products;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.google.GoogleProductInfoMapperKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.collections.MapsKt;


public final class ProductDetailsManager implements GoogleProductsManager {
    /**
     * Replaced as a whole by addProducts, never updated in place; it starts empty, so lookups
     * return null before the first load.
     */
    @NotNull
    private Map<String, ProductDetails> products = MapsKt.emptyMap();

    @Override
    @Nullable
    public ProductInfo getProductInfo(@NotNull String productId) {
        // Throws NullPointerException on a null ID.
        productId.getClass();
        ProductDetails product = this.products.get(productId);
        if (product != null) {
            // A new ProductInfo is mapped on every call; none is cached.
            return GoogleProductInfoMapperKt.toProductInfo(product);
        } else {
            return null;
        }
    }

    @Override
    @NotNull
    public List<ProductInfo> getProductInfoList() {
        Map productMap = this.products;
        Collection infoList = new ArrayList(productMap.size());

        // Iteration follows the map's insertion order, which is the order of the list last passed
        // to addProducts.
        Iterator entryIterator = productMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            ProductDetails details = (ProductDetails) entry.getValue();
            ProductInfo info = GoogleProductInfoMapperKt.toProductInfo(details);

            infoList.add(info);
        }

        return (List) infoList;
    }

    @Override
    public boolean isEmpty() {
        return this.products.isEmpty();
    }

    @Override
    public void queryProductDetails(@NotNull BillingClient billingClient, @NotNull final String productType, @NotNull List<String> productIds, @NotNull final Function3<BillingResult, List<ProductDetails>, List<String>, Unit> callback) {
        billingClient.getClass();

        productType.getClass();
        productIds.getClass();
        callback.getClass();

        Iterable idIterable = productIds;
        // collectionSizeOrDefault uses the real size for a Collection and 10 otherwise, only as
        // the starting capacity.
        Collection productParams = new ArrayList(CollectionsKt.collectionSizeOrDefault(idIterable, 10));

        Iterator idIterator = idIterable.iterator();

        while (idIterator.hasNext()) {
            String productId = (String) idIterator.next();

            // Every ID gets the same productType, so in-app and subscription IDs need separate
            // queries.
            Object product = QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build();

            productParams.add(product);
        }

        List productList = (List) productParams;
        QueryProductDetailsParams params = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();

        params.getClass();

        // The answer arrives asynchronously, and this method returns before the callback runs.
        billingClient.queryProductDetailsAsync(params, (billingResult, queryProductDetailsResult) ->
                onQueryProductDetailsResult(callback, billingResult, queryProductDetailsResult));
    }

    private static void onQueryProductDetailsResult(final Function3<BillingResult, List<ProductDetails>, List<String>, Unit> callback, BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        callback.getClass();
        billingResult.getClass();
        queryProductDetailsResult.getClass();

        // Only the IDs of products the store couldn't return are passed on, not the
        // UnfetchedProduct objects.
        Iterable unfetchedProducts = queryProductDetailsResult.getUnfetchedProductList();
        Collection unfetchedIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(unfetchedProducts, 10));

        Iterator unfetchedIterator = unfetchedProducts.iterator();

        while (unfetchedIterator.hasNext()) {
            UnfetchedProduct product = (UnfetchedProduct) unfetchedIterator.next();
            String productId = product.getProductId();

            unfetchedIds.add(productId);
        }

        callback.invoke(billingResult, queryProductDetailsResult.getProductDetailsList(), (List) unfetchedIds);
    }

    @Override
    public void addProducts(@NotNull List<? extends Object> productDetailsList) {
        productDetailsList.getClass();
        Iterable items = (Iterable) productDetailsList;
        ArrayList detailsList = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));

        for (Object item : items) {
            // An element that isn't a ProductDetails throws ClassCastException here, before the
            // cache is touched, so the previous map stays.
            detailsList.add((ProductDetails) item);
        }

        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(detailsList, 10));
        // Kotlin's mapCapacity sizes the map for a 0.75 load factor, and at least 16 is used: 3
        // items give 5, raised to 16, while 30 items give 41.
        int initialCapacity = capacity < 16 ? 16 : capacity;
        LinkedHashMap detailsById = new LinkedHashMap(initialCapacity);

        Iterator detailsIterator = detailsList.iterator();
        while (detailsIterator.hasNext()) {
            ProductDetails details = (ProductDetails) detailsIterator.next();
            String productId = details.getProductId();

            productId.getClass();
            // With duplicate IDs the later details win, while the key keeps its first position in
            // iteration order.
            detailsById.put(productId, details);
        }

        // Products absent from this list are dropped from the cache.
        this.products = (Map) detailsById;
    }

    @Override
    public void setDetails(@NotNull BillingFlowParams.Builder builder, @NotNull String productId) {
        builder.getClass();

        productId.getClass();
        ProductDetails productDetails = this.products.get(productId);

        // An unknown ID leaves the builder untouched and raises no error.
        if (productDetails != null) {
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetails);

            productDetailsParamsBuilder.getClass();
            List subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails != null) {

                // Only the first subscription offer's token is used; one-time products have no
                // offer list and get no token.
                ProductDetails.SubscriptionOfferDetails firstOffer = (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(subscriptionOfferDetails);

                if (firstOffer != null) {
                    String offerToken = firstOffer.getOfferToken();
                    if (offerToken != null) {
                        productDetailsParamsBuilder.setOfferToken(offerToken);
                    }
                }
            }

            BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsBuilder.build();
            // Sets a one-element list, replacing any product list already on the builder.
            builder.setProductDetailsParamsList(CollectionsKt.listOf(productDetailsParams));
        }
    }

    @Override
    public void setUpdateParams(@NotNull BillingFlowParams.Builder builder, @NotNull String oldPurchaseToken) {
        builder.getClass();

        oldPurchaseToken.getClass();
        // Builds replacement params from the old token with replacement mode 1 and attaches them;
        // the product itself still has to be set through setDetails.
        BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams
                .newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(1)
                .build();

        params.getClass();
        builder.setSubscriptionUpdateParams(params);
    }
}
