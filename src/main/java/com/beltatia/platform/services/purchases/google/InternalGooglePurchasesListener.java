/*
 * Decorates another PurchasesListener: each callback is logged and null-checked, then forwarded to
 * the wrapped listener on the Android main thread through a Handler bound to the main looper,
 * whatever thread the billing code calls from. Purchase errors and successes also report to
 * telemetry, and errors to analytics, synchronously on the calling thread before the forward is
 * posted. Because forwarding goes through post, even a call made on the main thread reaches the
 * wrapped listener asynchronously rather than inline.
 */
package com.beltatia.platform.services.purchases.google;

import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.purchases.Purchase;
import com.beltatia.platform.services.purchases.PurchaseErrorResult;
import com.beltatia.platform.services.purchases.PurchasesListener;
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics;
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class InternalGooglePurchasesListener implements PurchasesListener {

    /**
     * Created from the main looper in the constructor, so construction itself may happen on any
     * thread.
     */
    private final Handler mainHandler;
    @NotNull
    private final PurchasesListener wrappedListener;
    private final PurchasesAnalytics purchasesAnalytics;
    private final PurchasesTelemetry purchasesTelemetry;

    public InternalGooglePurchasesListener(
            @NotNull PurchasesListener wrappedListener,
            @NotNull PurchasesAnalytics purchasesAnalytics,
            @NotNull PurchasesTelemetry purchasesTelemetry
    ) {
        Objects.requireNonNull(wrappedListener);
        Objects.requireNonNull(purchasesAnalytics);
        Objects.requireNonNull(purchasesTelemetry);
        this.wrappedListener = wrappedListener;
        this.purchasesAnalytics = purchasesAnalytics;
        this.purchasesTelemetry = purchasesTelemetry;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onProductsUpdateFailed(@NotNull String errorReason) {
        Objects.requireNonNull(errorReason);
        Logger.log(this, "onProductsUpdateFailed; errorReason=" + errorReason);
        mainHandler.post(() -> wrappedListener.onProductsUpdateFailed(errorReason));
    }

    @Override
    public void onProductsUpdateFinished(@NotNull List<String> brokenSkus) {
        Objects.requireNonNull(brokenSkus);
        Logger.log(this, "onProductsUpdateFinished; " + brokenSkus.size() + " skus not loaded");
        // The same list object is forwarded; any change made to it before the posted task runs is
        // what the wrapped listener sees.
        mainHandler.post(() -> wrappedListener.onProductsUpdateFinished(brokenSkus));
    }

    @Override
    public void onPurchaseError(@NotNull PurchaseErrorResult purchaseError) {
        Objects.requireNonNull(purchaseError);
        Logger.log(this, "onPurchaseError; errorReason=" + purchaseError.getErrorMessage());
        // Telemetry gets the error type's enum name while analytics gets its numeric error code
        // with the message; both calls complete before the wrapped listener is scheduled.
        purchasesTelemetry.sendPurchaseFlowErrorMetric(purchaseError.getSku(), purchaseError.getType().name());
        purchasesAnalytics.onPurchaseFailed(purchaseError.getSku(), purchaseError.getType().getErrorCode$platform_release(), purchaseError.getErrorMessage());
        mainHandler.post(() -> wrappedListener.onPurchaseError(purchaseError));
    }

    @Override
    public void onPurchasesDisabled(@NotNull String errorReason) {
        Objects.requireNonNull(errorReason);
        Logger.log(this, "onPurchasesDisabled; errorReason=" + errorReason);
        mainHandler.post(() -> wrappedListener.onPurchasesDisabled(errorReason));
    }

    @Override
    public void onPurchasesRestoreFinished(boolean success, @NotNull List<Purchase> activePurchases) {
        Objects.requireNonNull(activePurchases);
        Logger.log(this, "onPurchasesRestoreFinished; success=" + success);
        // success and activePurchases are handed on unchanged, so a failed restore still forwards
        // whatever list the caller supplied.
        mainHandler.post(() -> wrappedListener.onPurchasesRestoreFinished(success, activePurchases));
    }

    @Override
    public void onPurchaseSuccess(@NotNull Purchase purchase) {
        Objects.requireNonNull(purchase);
        Logger.log(this, "onPurchaseSuccess");
        // Only telemetry is told about a success here; analytics is not called.
        purchasesTelemetry.sendPurchaseFlowSuccessMetric(purchase.getSku());
        mainHandler.post(() -> wrappedListener.onPurchaseSuccess(purchase));
    }

    @Override
    public void onPaymentOk(@NotNull Purchase purchase) {
        Objects.requireNonNull(purchase);
        Logger.log(this, "onPaymentOk");
        // Payment confirmation is only logged and forwarded, with no telemetry or analytics.
        mainHandler.post(() -> wrappedListener.onPaymentOk(purchase));
    }
}
