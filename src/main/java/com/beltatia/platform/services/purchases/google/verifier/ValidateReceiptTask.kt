package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.GooglePurchase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One request to the receipt verifier for one purchase. A valid receipt carries the receipt type
 * and subscription expiry onto the purchase; an invalid one reaches the listener with its code; a
 * server that says to keep trying goes to the retry callback.
 */
class ValidateReceiptTask(
    private val server: ReceiptVerifierServer,
    private val endpoint: String,
    private val enabledServices: Set<String>,
    private val body: ReceiptVerifierBody,
    private val purchase: GooglePurchase,
    private val syncData: SyncData,
    private val listener: ReceiptVerifier.ReceiptValidatorListener,
    private val dispatcher: CoroutineDispatcher,
    private val retry: (RetryInfo) -> Unit
) {
    private var job: Job? = null

    fun startTask() {
        job = CoroutineScope(dispatcher).launch {
            val result = server.verify(endpoint, enabledServices, body)
            if (syncData.isCancelled) return@launch
            when (result.code) {
                VerifierResultCode.SUCCESS -> {
                    result.response?.let {
                        purchase.receiptType = ReceiptType.Companion.mapType(it.receiptType)
                        purchase.subscriptionExpireTime = it.subscriptionExpireTimestampSec
                    }
                    listener.onValidReceipt(purchase)
                }
                VerifierResultCode.FAILURE ->
                    listener.onInvalidReceipt(purchase, result.errorCode ?: 0, result.errorMessage.orEmpty())
                VerifierResultCode.KEEP_TRYING ->
                    retry(RetryInfo(purchase, listener, result.errorMessage ?: "Receipt verifier asked to keep trying"))
            }
        }
    }

    fun cancelTask() {
        syncData.isCancelled = true
        job?.cancel()
    }

    class RetryInfo(
        val purchase: GooglePurchase,
        val listener: ReceiptVerifier.ReceiptValidatorListener,
        val errorMessage: String
    )
}
