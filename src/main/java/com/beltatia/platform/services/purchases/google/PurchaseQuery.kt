/*
 * Runs as a Runnable. run chains two queryPurchasesAsync calls, and the subscription query starts
 * only inside the in-app query's result callback, so a successful run calls the callback once with
 * the in-app purchases followed by the subscriptions. query turns each store purchase into a
 * GooglePurchase tagged with its product type, the currency and the game product id. A non-OK
 * result in either step goes to onQueryFailed. It logs the failure, sends telemetry, reports a
 * failed restore to analytics and schedules run again through the retry helper.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

/**
 * Queries the purchases the player owns, one-time products first, then subscriptions, and hands
 * both to the callback. A failed query is retried with back-off. A restore starts from an empty
 * purchased set, so that it reports only what is validated again.
 */
class PurchaseQuery(
    private val billingClient: BillingClient,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val callback: (List<GooglePurchase>) -> Unit,
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean,
    private val purchasesTelemetry: PurchasesTelemetry
) : Runnable {

    override fun run() {
        // This is called before either query starts, and again on every retry, because a retry
        // calls run from the top.
        purchasesTelemetry.prepareQueryPurchasesMetric()
        query(ProductType.INAPP) { inAppPurchases ->
            query(ProductType.SUBS) { subscriptions ->
                val purchases = inAppPurchases + subscriptions
                Logger.log(this, "Query purchases found ${purchases.size} purchases")
                // The wait time is reset only when both queries have succeeded, so a run that
                // fails after a success does not inherit the earlier delay.
                retryHelper.resetWaitTime(RetryHelper.QUERY_PURCHASES_OPERATION)
                purchasesTelemetry.sendQueryPurchasesSuccessMetric(purchases.size)
                // The purchased set is cleared only after both queries have succeeded, just before
                // the callback. A restore whose query fails leaves the set as it was.
                if (isRestore) {
                    purchasedProductsManager.clearPurchases()
                }
                callback(purchases)
            }
        }
    }

    private fun query(productType: String, onResult: (List<GooglePurchase>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Each purchase carries the productType it was queried under, so results from the
                // SUBS query answer true to GooglePurchase.isSubscription and in-app results
                // answer false.
                onResult(purchases.map { GooglePurchase(it, productType, currencyCode, gameProductId) })
            } else {
                // A failure ends the chain for this run. If the INAPP query fails, the SUBS query
                // never starts and the callback is not called.
                onQueryFailed(billingResult)
            }
        }
    }

    private fun onQueryFailed(billingResult: BillingResult) {
        Logger.warn(this, "Query purchases failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
        purchasesTelemetry.sendQueryPurchasesErrorMetric("${billingResult.responseCode} ${billingResult.debugMessage}")
        if (isRestore) {
            purchasesAnalytics.onRestoreFailed(billingResult.responseCode, billingResult.debugMessage)
        }
        // The retry reruns all of run, so both queries repeat even when only the subscription
        // query failed.
        retryHelper.retry(RetryHelper.QUERY_PURCHASES_OPERATION) { run() }
    }
}
