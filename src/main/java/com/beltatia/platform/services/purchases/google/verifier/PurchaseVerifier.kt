/*
 * Turns a callback-based receipt check into a suspend function that returns whether the receipt
 * was accepted. validatePurchase suspends until the ReceiptVerifier calls one of its three
 * listener methods. Each of them optionally sends an analytics event, then resumes with false for
 * an exception or an invalid receipt, or with true for a valid one. Errors reach the purchases
 * listener only for purchases that are not restores. On a valid receipt the purchase is stored and
 * acknowledged, and the success callback fires from the acknowledgement's completion lambda.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.toDomain
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val purchasesListener: PurchasesListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {
    /**
     * The continuation is resumed once in each listener method; if the verifier called the same
     * listener a second time, resume would throw.
     */
    suspend fun validatePurchase(
        purchase: GooglePurchase,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean,
        shouldSendAnalyticsEvents: Boolean = true
    ): Boolean = suspendCoroutine { continuation ->
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onException(e: Exception) {
                if (shouldSendAnalyticsEvents) {
                    eventsSender.sendFailedEvent(purchase, isPurchaseRestore, isAlreadyOwned, e)
                }
                // For restores no error reaches the purchases listener; only the false result
                // reports the failure.
                if (!isPurchaseRestore) {
                    purchasesListener.onPurchaseError(
                        PurchaseErrorResult(
                            purchase.sku,
                            PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                            e.message ?: "Failed to verify receipt"
                        )
                    )
                }
                continuation.resume(false)
            }

            override fun onInvalidReceipt(purchase: GooglePurchase, validationCode: Int, message: String) {
                if (shouldSendAnalyticsEvents) {
                    eventsSender.sendDeniedEvent(purchase, isPurchaseRestore, isAlreadyOwned, validationCode, message)
                }
                if (!isPurchaseRestore) {
                    purchasesListener.onPurchaseError(
                        PurchaseErrorResult(
                            purchase.sku,
                            PurchaseErrorType.RECEIPT_INVALID,
                            message
                        )
                    )
                }
                continuation.resume(false)
            }

            override fun onValidReceipt(purchase: GooglePurchase) {
                purchasedProductsManager.addPurchase(purchase)
                if (shouldSendAnalyticsEvents) {
                    eventsSender.sendSuccessEvents(purchase, isPurchaseRestore, isAlreadyOwned)
                }
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    // Non-restores report success, while restores report it only when
                    // isAlreadyOwned is true, so a restore with isAlreadyOwned false reports
                    // nothing.
                    if (!isPurchaseRestore || isAlreadyOwned) {
                        purchasesListener.onPurchaseSuccess(purchase.toDomain())
                    }
                }
                // Resumes without waiting for the acknowledgement lambda, so, depending on
                // acknowledgePurchase, the caller may get true before onPurchaseSuccess runs.
                continuation.resume(true)
            }
        })
    }
}
