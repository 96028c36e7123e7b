/*
 * Consumes purchased Google products through a server, at most once per token at a time, and
 * reports each outcome to analytics. consumeProduct is the entry point: a SKU outside
 * consumableSkus goes straight to onSuccess, and any other purchase has its token recorded in
 * tokensToBeConsumed. consumeProductInternal then calls the server on a background coroutine and
 * clears that token once a response arrives. A success removes the purchase and runs onSuccess. A
 * KEEP_TRYING result re-runs consumeProductInternal through retryHelper, keyed by the purchase id.
 */
package com.beltatia.platform.services.purchases.google.consumer

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHelper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PurchaseConsumer(
    consumableSkus: Set<String>,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val server: PurchaseConsumerServer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Replacing the set changes which SKUs later consumeProduct calls treat as consumable.
     */
    internal var consumableSkus = consumableSkus
        set(value) {
            field = value
        }

    /**
     * Holds tokens whose server call is pending. Retries re-enter consumeProductInternal, so they
     * never add the token again.
     */
    private val tokensToBeConsumed = mutableSetOf<String>()

    /**
     * A token already in the set is reported as an ALREADY_CONSUMING failure with a retry count of
     * 0.
     */
    private fun isAlreadyConsuming(sku: String, token: String): Boolean {
        if (tokensToBeConsumed.contains(token)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            purchasesAnalytics.onConsumeFailed(
                sku,
                PurchaseErrorType.ALREADY_CONSUMING.`getErrorCode$platform_release`(),
                "Already scheduled to be consumed",
                0
            )
            return true
        }
        return false
    }

    /**
     * Any SKU missing from the set counts as non-consumable, so an empty set sends every purchase
     * straight to onSuccess.
     */
    private fun isNonConsumable(sku: String): Boolean {
        return sku !in consumableSkus
    }

    private fun consumeProductInternal(purchase: GooglePurchase, onSuccess: () -> Unit) {
        // Each attempt runs in a fresh scope on the injected dispatcher, so it is never on the
        // caller's thread or lifecycle.
        CoroutineScope(dispatcher).launch {
            val consumption = server.consumePurchase(purchase)

            Logger.log(this, "onConsumeResponse resultCode: $consumption")

            // The token is removed before branching, so every result code frees it, including
            // KEEP_TRYING.
            tokensToBeConsumed.remove(purchase.token)

            when (consumption.code) {
                PurchaseConsumerResultCode.SUCCESS -> {
                    // Only this branch removes the stored purchase and calls onSuccess.
                    purchasedProductsManager.removePurchase(purchase)
                    purchasesAnalytics.onConsumeSucceeded(
                        purchase.sku,
                        retryHelper.getCurrentRetryCount(
                            getRetryPurchaseConsumptionOperationName(purchase)
                        )
                    )
                    onSuccess()
                }
                PurchaseConsumerResultCode.FAILURE -> {
                    Logger.log(this, "consume failed reason:${consumption.errorMessage}")
                    purchasesAnalytics.onConsumeFailed(
                        purchase.sku,
                        consumption.errorCode ?: 0,
                        "Consume failed reason: ${consumption.errorMessage}",
                        retryHelper.getCurrentRetryCount(
                            getRetryPurchaseConsumptionOperationName(purchase)
                        )
                    )
                }
                PurchaseConsumerResultCode.KEEP_TRYING -> {
                    Logger.log(this, "consume failed reason:${consumption.errorMessage}")
                    purchasesAnalytics.onConsumeFailed(
                        purchase.sku,
                        consumption.errorCode ?: 0,
                        "Consume failed reason: ${consumption.errorMessage}",
                        retryHelper.getCurrentRetryCount(
                            getRetryPurchaseConsumptionOperationName(
                                purchase
                            )
                        )
                    )
                    // The retry uses the same operation name whose count was just reported. Its
                    // first lambda repeats the attempt without a new analytics request or token
                    // check. Its second lambda only logs a warning.
                    retryHelper.retry(
                        getRetryPurchaseConsumptionOperationName(purchase),
                        {
                            consumeProductInternal(purchase, onSuccess)
                        },
                        {
                            Logger.warn(
                                this,
                                "Reached max retries consuming purchase " +
                                    "(sku=${purchase.sku}); item was paid for but not granted. " +
                                    "error: ${consumption.errorMessage}"
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * Synchronized so the contains-then-add on tokensToBeConsumed is one step across concurrent
     * callers.
     */
    @Synchronized
    fun consumeProduct(purchase: GooglePurchase, onSuccess: () -> Unit) {
        // Non-consumable purchases skip analytics and the server entirely.
        if (isNonConsumable(purchase.sku)) {
            onSuccess.invoke()
            return
        }

        // The store name is passed as "google".
        purchasesAnalytics.onConsumeRequested(
            purchase.sku,
            "GOOGLE".lowercase(),
            purchase.gameProductId
        )

        Logger.log(this, "Consuming product; sku=${purchase.sku}")

        if (isAlreadyConsuming(purchase.sku, purchase.token)) {
            return
        }

        tokensToBeConsumed.add(purchase.token)
        // The wait time is reset under this purchase's operation name before the first attempt.
        retryHelper.resetWaitTime(getRetryPurchaseConsumptionOperationName(purchase))
        consumeProductInternal(purchase, onSuccess)
    }

    /**
     * A purchase with id "abc" maps to "consume_purchase:abc". Purchases with the same id share
     * retry state.
     */
    internal fun getRetryPurchaseConsumptionOperationName(purchase: GooglePurchase): String {
        return "consume_purchase:${purchase.id}"
    }
}
