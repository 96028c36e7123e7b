package com.beltatia.platform.services.purchases;

import android.app.Activity;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Store abstraction built by PurchasesManagerFactory from PurchasesStoreSettings and wrapped in
 * PurchasesStoreManager. Product sets are passed split by kind (in-app, subscription, consumable);
 * all are non-null, so pass an empty set when a kind has none. Results are not returned from these
 * calls.
 */
public interface IStore {
    // region Store init and setup / life cycle.

    /**
     * Request product details from store and send any available info to store manager
     */
    void requestProducts();

    // endregion

    // region add new products
    void requestNewProducts(@NotNull Set<String> inAppProducts, @NotNull Set<String> subscriptionProducts);

    /**
     * Forcefully update SKU collection
     */
    void updateInstance(@NotNull Set<String> inAppProducts, @NotNull Set<String> subscriptionProducts, @NotNull Set<String> consumables);

    // region get product
    /**
     * @return List of available products.
     */
    @NotNull
    List<ProductInfo> getProductsList();
    // endregion

    // region make purchase

    /**
     * Makes a request to purchase a product.
     */
    void requestPurchase(@NotNull String itemSku, @NotNull Activity activity, @NotNull String payload);

    /**
     * Makes a request to subscribe to an item.
     * @param oldSku  Optional existing subscription to upgrade or downgrade
     */
    void requestSubscription(@NotNull String itemSku,
                             @NotNull Activity activity,
                             @NotNull String payload,
                             @Nullable String oldSku);
    // endregion

    // region purchase restore
    /**
     * Check store for owned items.
     */
    void restorePurchases();
    // endregion

    // region finish transaction
    /**
     * Finishes the transaction for the given payload.
     */
    void finishTransaction(@NotNull String developerPayload, boolean isConsumable);
    // endregion
}
