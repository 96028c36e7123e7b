/*
 * Takes a batch of purchase updates and keeps only items whose purchase state is 0. For each kept
 * item, a separate coroutine tells the listener about the payment and then either records the
 * purchase locally or sends it to the purchase verifier. The results are gathered with awaitAll.
 * For a restore that isn't an already-owned case, the listener then gets one restore-finished
 * callback. Before verification, subscriptions and any products not yet settled are saved as
 * unfinished transactions.
 */
package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class PurchasesHandler(
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) {

    /**
     * Holds ids of subscription purchases that the receipt verifier already listed; this class
     * only adds to it.
     */
    val alreadyProcessedPurchases: MutableSet<String> = mutableSetOf()

    /**
     * Processes an update of purchases
     *
     * @param purchasesList the list of new purchases info
     * @param isPurchaseRestore true if the purchases are a result of a restore operation
     */
    fun processPurchases(
        purchasesList: List<GooglePurchase>,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean = false
    ) {
        Logger.log(this, "handlePurchasesUpdate")
        // The work runs in a new scope on the default dispatcher, so this method returns before
        // any callback fires.
        CoroutineScope(Dispatchers.Default).launch {
            // Items in any other purchase state are dropped without a callback, and each kept item
            // is processed concurrently through async.
            val deferreds = purchasesList
                .filter { purchaseItem ->
                    purchaseItem.purchaseState == 0
                }
                .map { purchaseItem ->
                    async { processOKPurchase(purchaseItem, isPurchaseRestore, isAlreadyOwned) }
                }
            val validations = deferreds.awaitAll()
            // For example, results true, true, false give onPurchasesRestoreFinished(false, empty
            // list). If no item passed the filter, validations is empty, so success is reported
            // with the stored products.
            if (isPurchaseRestore && !isAlreadyOwned) {
                if (validations.contains(false)) {
                    purchasesListener.onPurchasesRestoreFinished(
                        false,
                        listOf()
                    )
                } else {
                    purchasesListener.onPurchasesRestoreFinished(
                        true,
                        purchasedProductsManager.getPurchasedProducts().map(GooglePurchase::toDomain)
                    )
                }

            }

        }
    }

    private suspend fun processOKPurchase(
        purchaseItem: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        // The listener hears of the payment before validation has finished.
        purchasesListener.onPaymentOk(purchaseItem.toDomain())
        return validate(purchaseItem, isPurchaseRestore, isAlreadyOwned)
    }

    private suspend fun validate(
        purchaseItem: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        // Checks whether the receipt verifier already lists this purchase id.
        val isProcessedPurchase = receiptVerifier.getVerifiedPurchases().any { it.id == purchaseItem.id }
        if (purchaseItem.isSubscription()) {
            // subscriptions are always validated, even when the receipt was already processed
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchaseItem.sku)
            if (!isProcessedPurchase) {
                sendPaymentSucceededEvent(purchaseItem, isPurchaseRestore)
            } else {
                alreadyProcessedPurchases.add(purchaseItem.id)
            }
            // The last argument is false only for an already-processed subscription outside a
            // restore.
            return purchaseVerifier.validatePurchase(
                purchaseItem,
                isPurchaseRestore,
                isAlreadyOwned,
                !isProcessedPurchase || isPurchaseRestore
            )
        } else if (isProcessedPurchase && !unfinishedTransactionsManager.getUnfinishedTransactions().contains(purchaseItem.sku) && !isAlreadyOwned) {
            purchasedProductsManager.addPurchase(purchaseItem)
            return true
        } else {
            // In every other case the product is marked unfinished before verification, so a
            // failed check leaves a record of it.
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchaseItem.sku)
            sendPaymentSucceededEvent(purchaseItem, isPurchaseRestore)
            return purchaseVerifier.validatePurchase(purchaseItem, isPurchaseRestore, isAlreadyOwned)
        }
    }

    private fun sendPaymentSucceededEvent(
        googlePurchaseItem: GooglePurchase,
        isPurchaseRestore: Boolean
    ) {
        // Analytics are skipped during a restore, and the platform is reported in lowercase.
        if (!isPurchaseRestore) {
            purchasesAnalytics.onPaymentSucceeded(
                googlePurchaseItem.sku,
                googlePurchaseItem.orderId,
                googlePurchaseItem.purchaseTime,
                "GOOGLE".lowercase(),
                googlePurchaseItem.gameProductId
            )
        }
    }
}
