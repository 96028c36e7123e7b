package com.beltatia.platform.services.purchases.google.verifier;

import com.beltatia.platform.services.purchases.PurchaseErrorType;
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics;
import com.beltatia.platform.services.purchases.google.GooglePurchase;
import com.beltatia.platform.services.purchases.google.GooglePurchaseKt;

import org.jetbrains.annotations.NotNull;

public final class VerifierEventsSender {

    @NotNull
    private final PurchasesAnalytics purchasesAnalytics;

    public VerifierEventsSender(@NotNull PurchasesAnalytics purchasesAnalytics) {
        this.purchasesAnalytics = purchasesAnalytics;
    }

    /**
     * The error code and message come from the invalid-receipt result and are passed on unchanged.
     */
    public final void sendDeniedEvent(@NotNull GooglePurchase purchase, boolean isRestore, boolean validateReceiptPrioritizedEvent, int error, @NotNull String message) {
        if (isRestore) {
            this.purchasesAnalytics.onRestoreReceiptNotValidated(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount(), validateReceiptPrioritizedEvent, error, message);
            this.purchasesAnalytics.onRestoreFailed(error, message);
        } else {
            this.purchasesAnalytics.onReceiptNotValidated(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount(), error, message);
        }
    }

    public final void sendFailedEvent(@NotNull GooglePurchase purchase, boolean isRestore, boolean validateReceiptPrioritizedEvent, @NotNull Exception error) {
        String message = error.getMessage();
        // An exception may have no message, and "Unknown" keeps the analytics argument non-null.
        if (message == null) {
            message = "Unknown";
        }
        if (isRestore) {
            // Whatever the exception was, a failure is always reported with the code of
            // PurchaseErrorType.VERIFICATION_FAILED.
            this.purchasesAnalytics.onRestoreFailedToValidate(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount(), validateReceiptPrioritizedEvent, PurchaseErrorType.VERIFICATION_FAILED.getErrorCode$platform_release(), message);
            this.purchasesAnalytics.onRestoreFailed(PurchaseErrorType.VERIFICATION_FAILED.getErrorCode$platform_release(), message);
        } else {
            this.purchasesAnalytics.onFailedToValidate(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount(), PurchaseErrorType.VERIFICATION_FAILED.getErrorCode$platform_release(), message);
        }
    }

    public final void sendSuccessEvents(@NotNull GooglePurchase purchase, boolean isRestore, boolean validateReceiptPrioritizedEvent) {
        if (isRestore) {
            this.purchasesAnalytics.onRestoreReceiptValidated(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount(), validateReceiptPrioritizedEvent);
            this.purchasesAnalytics.onRestoreSucceeded(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount(), validateReceiptPrioritizedEvent);
        } else {
            this.purchasesAnalytics.onReceiptValidated(GooglePurchaseKt.toDomain(purchase), purchase.getValidationRetryCount());
        }
    }
}
