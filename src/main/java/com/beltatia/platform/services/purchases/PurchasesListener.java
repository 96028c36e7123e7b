package com.beltatia.platform.services.purchases;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Store outcomes arrive through these callbacks, and every argument is non-null. Errors carry the
 * SKU, a PurchaseErrorType and a message. Restore reports a success flag alongside the restored
 * purchases. Product loading ends in either onProductsUpdateFinished with the available ids or
 * onProductsUpdateFailed with a message.
 */
public interface PurchasesListener {
    /**
     * Called when a payment has been authorized.
     */
    void onPaymentOk(@NotNull Purchase purchase);

    /**
     * Called when a purchase has completed successfully.
     */
    void onPurchaseSuccess(@NotNull Purchase purchase);

    /**
     * Called when purchases are disabled.
     */
    void onPurchasesDisabled(@NotNull String message);

    /**
     * Called when a there is an error purchasing a product
     */
    void onPurchaseError(@NotNull PurchaseErrorResult result);

    /**
     * Response from a request to restore purchases
     * @param success True if purchases were successfully restored
     * @param restoredPurchases Purchases that have been restored
     */
    void onPurchasesRestoreFinished(boolean success, @NotNull List<Purchase> restoredPurchases);

    /**
     * Called when the product list has been updated
     * @param availableIds Products found available for purchase
     */
    void onProductsUpdateFinished(@NotNull List<String> availableIds);

    /**
     * Called when products have been attempted to load but fail
     * @param errorMessage Message describing the error
     */
    void onProductsUpdateFailed(@NotNull String errorMessage);
}
