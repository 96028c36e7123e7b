/*
 * Acknowledges purchases through the Play BillingClient and reruns the whole check with growing
 * delays until an acknowledgement succeeds, calling the supplied callback once the purchase needs
 * no further work. billingClient must be set before the first acknowledgePurchase call, otherwise
 * getBillingClient throws. Retry delays come from RetryHelper under the
 * ACKNOWLEDGE_PURCHASE_OPERATION id, which a success resets.
 */
package com.beltatia.platform.services.purchases.google;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.eldatec.libs.core.Logger;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class PurchaseAcknowledger {

    private final RetryHelper retryHelper;

    public PurchaseAcknowledger(@NotNull RetryHelper retryHelper) {
        Objects.requireNonNull(retryHelper);
        this.retryHelper = retryHelper;
    }

    /**
     * Null until setBillingClient or direct assignment; reads go through getBillingClient, which
     * refuses a null.
     */
    public BillingClient billingClient;

    /**
     * Checks the purchase state and acknowledges the purchase if needed,
     * nothing happens if the purchase was already acknowledged before
     *
     * @param purchase Google purchase object to check and acknowledge
     * @param onAcknowledged callback for when the purchase is acknowledge successfully
     */
    public void acknowledgePurchase(@NotNull final GooglePurchase purchase, @NotNull final Function0<Unit> onAcknowledged) {
        Objects.requireNonNull(purchase);
        Objects.requireNonNull(onAcknowledged);

        // Only an unacknowledged purchase whose state is 0 is sent; any other state, or an already
        // acknowledged purchase, counts as done and the callback runs immediately on the calling
        // thread.
        if (!purchase.isAcknowledged() && purchase.getPurchaseState() == 0) {
            Logger.log(this, "acknowledging purchase " + purchase.getSku());

            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getToken())
                    .build();

            getBillingClient().acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NotNull BillingResult billingResult) {
                    handleAcknowledgeResult(purchase, onAcknowledged, billingResult);
                }
            });

        } else {
            onAcknowledged.invoke();
        }
    }

    @NotNull
    public BillingClient getBillingClient() {
        BillingClient billingClient = this.billingClient;
        if (billingClient != null) {
            return billingClient;
        }
        // This throws, so the return below is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("billingClient");

        return null;
    }

    public void setBillingClient(@NotNull BillingClient billingClient) {
        Objects.requireNonNull(billingClient);
        this.billingClient = billingClient;
    }

    private final void handleAcknowledgeResult(
            GooglePurchase purchase,
            Function0 onAcknowledged,
            BillingResult billingResult
    ) {
        // Resetting the shared wait means the next failed acknowledgement starts again at a 1
        // second delay.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.log(this, "purchase acknowledged: " + purchase.getSku());
            retryHelper.resetWaitTime(RetryHelper.ACKNOWLEDGE_PURCHASE_OPERATION);
            onAcknowledged.invoke();

        } else {

            // Any non-OK code schedules acknowledgePurchase again with the same arguments, so the
            // purchase is rechecked on each attempt; delays go 1, 2, 4 up to 32 seconds and then
            // stay at 64 seconds with no limit on attempts.
            retryHelper.retryInfinitely(
                    RetryHelper.ACKNOWLEDGE_PURCHASE_OPERATION,
                    () -> {
                        acknowledgePurchase(purchase, onAcknowledged);
                        return Unit.INSTANCE;
                    }
            );
        }
    }
}
