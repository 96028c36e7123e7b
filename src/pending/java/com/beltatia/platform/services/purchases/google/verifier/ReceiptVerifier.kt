/*
 * Verifies store purchases against a remote server and keeps two JSON string arrays in
 * SharedPreferences: one for purchases awaiting a result and one for verified purchases.
 * verifyReceipt wraps the caller's listener, resets the retry wait and starts an attempt. Each
 * attempt records the purchase as unverified, builds a request body and starts a
 * ValidateReceiptTask held in activeTasks. The task reports through the wrapper, which stores
 * valid purchases as verified and, on every outcome, cancels and drops the task. Retries come back
 * through retryVerifyReceipt, which lets RetryHelper either schedule another attempt or give up
 * with an exception.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.SharedPreferences

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import com.beltatia.platform.services.purchases.google.RetryHelper

import org.json.JSONArray
import org.json.JSONException

/**
 * fiu, deviceModel and adId go into every request body. enabledServices is read each time a task
 * is built, so a change affects only later attempts. When debug is true, storage and JSON errors
 * are rethrown as RuntimeException; otherwise they are logged.
 */
internal class ReceiptVerifier(
    private val sharedPrefs: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val fiu: String,
    private val deviceModel: String,
    internal var enabledServices: List<String>,
    private val debug: Boolean,
    var adId: String?,
    playerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper
) {

    /**
     * Never null once init has run, because the setter substitutes CustomPlayerIdProvider.EMPTY
     * for null.
     */
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null
    /**
     * The setter likewise keeps this non-null by falling back to PayloadBuilder.EMPTY.
     */
    private var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY
    private val serverAddress: String = "https://receipts-verifier.example"
    /**
     * Holds one task per purchase, keyed by PurchaseCompat, so lookups depend on its equals and
     * hashCode. A retry attempt overwrites the entry, and the wrapper listener removes it when any
     * result arrives.
     */
    val activeTasks: MutableMap<PurchaseCompat, ValidateReceiptTask> = HashMap()

    init {
        setCustomPlayerIdProvider(playerIdProvider)
    }

    @Synchronized
    fun getVerifiedPurchases(): List<PurchaseCompat> {
        try {
            val purchases: MutableList<PurchaseCompat> = mutableListOf()
            val jsonPurchases = sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]")
            val purchasesArray = JSONArray(jsonPurchases)

            for (i in 0 until purchasesArray.length()) {
                val purchaseString = purchasesArray.getString(i)
                // Entries the mapper cannot parse are skipped, not treated as errors.
                val purchase = PurchaseMapper.mapFromString(purchaseString) ?: continue
                purchases.add(purchase)
            }

            return purchases
        } catch (e: JSONException) {
            if (debug)
                throw RuntimeException(e)

            Logger.warn(this, e)
        }

        return listOf()
    }

    fun verifyReceipt(
        purchase: PurchaseCompat,
        listener: ReceiptValidatorListener
    ) {
        // A second call while a task is running is dropped, and its listener is never called.
        if (activeTasks.containsKey(purchase)) return

        val validatorListener = object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                // The retry count is copied onto the purchase before the caller sees it, in all
                // three callbacks.
                purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                // The purchase is stored as verified before its unverified entry is removed, so it
                // is never absent from both stores.
                addVerifiedPurchase(purchase)
                stopTasksForPurchase(purchase)
                removeUnverifiedPurchase(purchase)
                listener.onValidReceipt(purchase)
            }

            override fun onInvalidReceipt(
                purchase: PurchaseCompat,
                errorCode: Int,
                errorMessage: String
            ) {
                purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                stopTasksForPurchase(purchase)
                removeUnverifiedPurchase(purchase)
                listener.onInvalidReceipt(purchase, errorCode, errorMessage)
            }

            // The purchase here is the outer argument, since onException receives none. The
            // unverified entry is kept, so the purchase stays recorded for a later attempt.
            override fun onException(exception: java.lang.Exception) {
                purchase.validationRetryCount = retryHelper.getCurrentRetryCount(purchase.id)
                stopTasksForPurchase(purchase)
                listener.onException(exception)
            }
        }

        // Only the first attempt resets the stored wait for this id. Retries enter
        // verifyReceiptAttempt directly, without a reset.
        retryHelper.resetWaitTime(purchase.id)
        verifyReceiptAttempt(purchase, validatorListener)
    }

    private fun verifyReceiptAttempt(
        purchase: PurchaseCompat,
        listener: ReceiptValidatorListener
    ) {
        Logger.log(this, "Verifying purchase: %s", purchase)

        // Runs on every attempt, including retries. addUnverifiedPurchase skips a string that is
        // already stored.
        addUnverifiedPurchase(purchase)

        val data = SyncData()
        val endpoint = serverAddress + SERVER_ADDRESS_SUFFIX

        // Passing retryVerifyReceipt lets the task ask for a retry that leads back here with the
        // same wrapper listener.
        startTaskForPurchase(
            purchase,
            ValidateReceiptTask(
                handler = server,
                endpoint = endpoint,
                enabledServices = enabledServices,
                body = createVerificationBody(purchase),
                purchase = purchase,
                requestData = data,
                listener = listener,
                validateReceipt = ::retryVerifyReceipt,
            )
        )
    }

    /**
     * The payload is sent only when it is non-empty. For example, "" gives takeIf false and
     * becomes null, and null stays null.
     */
    private fun createVerificationBody(purchase: PurchaseCompat) = ReceiptVerifierBody(
        developerPayload = purchase.developerPayload,
        itemType = purchase.itemType,
        orderId = purchase.orderId,
        originalJson = purchase.originalJson,
        packageName = purchase.packageName,
        signature = purchase.signature,
        sku = purchase.sku,
        purchaseToken = purchase.token,
        priceCurrencyCode = purchase.currencyCode,
        priceAmount = "",
        installationId = fiu,
        adId = adId,
        deviceModel = deviceModel,
        payload = payloadBuilder.onPayloadRequested().takeIf { it?.isEmpty() == false },
        customPlayerId = customPlayerIdProvider?.onCustomPlayerIdRequested()
    )

    @Synchronized
    private fun startTaskForPurchase(purchase: PurchaseCompat, task: ValidateReceiptTask) {
        // Any earlier task for an equal purchase is replaced in the map before the new one starts.
        activeTasks[purchase] = task
        task.startTask()
    }

    @Synchronized
    private fun stopTasksForPurchase(purchase: PurchaseCompat) {
        // Does nothing if no task is registered. Otherwise the removed task is cancelled.
        activeTasks.remove(purchase)?.cancelTask()
    }

    /**
     * RetryHelper decides the outcome. onTimeUp runs another attempt, while onMaxTimeReached
     * reports through the wrapper, which stops the task but keeps the unverified entry.
     */
    fun retryVerifyReceipt(retryInfo: ValidateReceiptTask.RetryInfo) {
        retryHelper.retry(
            currentId = retryInfo.purchase.id,
            onTimeUp = {
                verifyReceiptAttempt(retryInfo.purchase, retryInfo.listener)
            },
            onMaxTimeReached = {
                retryInfo.listener.onException(
                    Exception(
                        "The SDK was not able to validate the receipt and it was not able to fix this by retrying. " +
                                "It will try again on the next session or when RestorePurchases is called"
                    )
                )
            }
        )

        // Logs the interval RetryHelper derives from this id's retry count.
        Logger.log(
            ReceiptVerifier::class.java,
            "Scheduling validation retry within %d seconds",
            retryHelper.getRetryIntervalFromCount(retryInfo.purchase.id)
        )
    }

    @Synchronized
    private fun addUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            val jsonPurchases = sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]")
            val purchasesArray = JSONArray(jsonPurchases)
            val newPurchaseString = PurchaseMapper.mapToString(purchase)

            // Compares exact mapped strings, so the same purchase with any field changed is stored
            // as a new entry.
            var exists = false
            for (index in 0 until purchasesArray.length()) {
                if (purchasesArray.getString(index) == newPurchaseString) {
                    exists = true
                    break
                }
            }

            if (!exists) {
                purchasesArray.put(newPurchaseString)

                sharedPrefs
                    .edit()
                    .putString(SHARED_PREFS_UNVERIFIED_KEY, purchasesArray.toString())
                    .apply()
            }
        } catch (e: Exception) {
            if (debug)
                throw RuntimeException(e)

            Logger.warn(this, e)
        }
    }

    @Synchronized
    private fun removeUnverifiedPurchase(purchase: PurchaseCompat) {
        try {
            val jsonPurchases = sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]")
            val purchasesArray = JSONArray(jsonPurchases)
            // Rebuilds the array without every matching string and writes it back even when
            // nothing was removed.
            val newPurchasesArray = JSONArray()
            val purchaseToRemoveString = PurchaseMapper.mapToString(purchase)

            for (i in 0 until purchasesArray.length()) {
                val purchaseFromArrayToString = purchasesArray.getString(i)
                if (purchaseFromArrayToString != purchaseToRemoveString)
                    newPurchasesArray.put(purchaseFromArrayToString)
            }

            sharedPrefs
                .edit()
                .putString(SHARED_PREFS_UNVERIFIED_KEY, newPurchasesArray.toString())
                .apply()
        } catch (e: Exception) {
            if (debug)
                throw RuntimeException(e)

            Logger.warn(this, e)
        }
    }

    @Synchronized
    private fun addVerifiedPurchase(purchase: PurchaseCompat) {
        // Deduplicates by token rather than by the full mapped string. If a purchase with token
        // "t" is already stored, a later purchase with token "t" is not added, even if other
        // fields differ.
        val purchases = getVerifiedPurchases().toMutableList()

        for (verifiedPurchase in purchases)
            if (verifiedPurchase.token == purchase.token)
                return  // Already verified purchase

        purchases.add(purchase)
        saveVerifiedPurchases(purchases)
    }

    /**
     * Clears only the verified list; the unverified array is left as it is.
     */
    fun removeAllPurchases() =
        saveVerifiedPurchases(listOf())


    @Synchronized
    private fun saveVerifiedPurchases(purchases: List<PurchaseCompat>) {
        try {
            // The whole stored array is replaced by the given list, in its order.
            val jsonPurchases = JSONArray()
            for (purchase in purchases)
                jsonPurchases.put(PurchaseMapper.mapToString(purchase))

            sharedPrefs
                .edit()
                .putString(SHARED_PREFS_VERIFIED_KEY, jsonPurchases.toString())
                .apply()
        } catch (e: Exception) {
            if (debug)
                throw RuntimeException(e)

            Logger.warn(this, e)
        }

    }

    /**
     * The wrapper in verifyReceipt implements this and forwards each call to the caller's listener
     * after updating storage and tasks.
     */
    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)

        fun onInvalidReceipt(
            purchase: PurchaseCompat,
            errorCode: Int,
            errorMessage: String
        )

        fun onException(exception: java.lang.Exception)
    }

    companion object {
        /**
         * Appended to serverAddress to form each task's endpoint.
         */
        private const val SERVER_ADDRESS_SUFFIX = "/v4/receipts/google"
        /**
         * SharedPreferences key for the verified array.
         */
        private const val SHARED_PREFS_VERIFIED_KEY = "vr"
        /**
         * SharedPreferences key for the unverified array.
         */
        private const val SHARED_PREFS_UNVERIFIED_KEY = "pr"
    }

    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder ?: PayloadBuilder.EMPTY
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        this.customPlayerIdProvider = customPlayerIdProvider ?: CustomPlayerIdProvider.EMPTY
    }
}
