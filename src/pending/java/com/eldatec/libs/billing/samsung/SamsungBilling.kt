/*
 * Adapts the Samsung in-app purchase SDK to the IBilling interface, turning its asynchronous
 * callbacks into BillingListener and BillingAnalytics events. Construction starts a chain: a
 * product-details fetch fills productsInfoList, and while not yet initialized, its success
 * triggers an owned-list fetch that fills productsPurchased and sets isInitialized. Purchases go
 * through startPayment with a fixed pass-through value, and onPayment checks the result before
 * recording it. One inner listener receives every callback, so the in-progress flags keep requests
 * of the same kind from overlapping. currentProductId carries the requested product from
 * requestPurchase into onPayment.
 */
package com.eldatec.libs.billing.samsung

import android.app.Activity
import android.content.Context
import android.util.Log
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.ProductType
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.internal.ConsumeOperation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * IBilling implementation backed by the Samsung in-app purchase SDK
 */
internal class SamsungBilling(
        context: Context,
        private val billingAnalytics: BillingAnalytics,
        private val billingListener: BillingListener
) : IBilling {
    private val TAG = "SamsungBilling"

    private val iapHelper: IapHelper = IapHelper.getInstance(context)
    /**
     * One listener object receives owned-list, product-details and payment callbacks, so
     * overlapping requests of the same kind could not be told apart; the in-progress flags below
     * keep them from overlapping.
     */
    private val samsungListener = SamsungBillingListener()
    /**
     * Sent with every startPayment and compared against the value echoed back in onPayment; a
     * mismatch fails the purchase.
     */
    private val PASS_THROUGH_PARAM = "TEMP_PASS_THROUGH"

    /**
     * Replaced as a whole after each successful product fetch; a failed fetch leaves the previous
     * contents in place.
     */
    private val productsInfoList = mutableListOf<ProductInfo>()
    /**
     * Filled from the owned list and from successful payments; an entry is removed only when
     * consuming it succeeds.
     */
    private val productsPurchased = mutableSetOf<PurchaseInfo>()

    /**
     * Becomes true only after the first successful owned-list fetch; until then every successful
     * product fetch also starts a purchases update.
     */
    private var isInitialized = false
    /**
     * Each of these flags is set when its request starts and cleared first thing in the matching
     * callback, on success and on failure alike.
     */
    private var isProductsUpdateInProgress = false
    private var isPurchasesUpdateInProgress = false
    private var isPurchaseInProgress = false
    /**
     * Safe to read in onPayment because isPurchaseInProgress allows only one pending payment, so
     * this always names that payment's product.
     */
    private var currentProductId: String = ""

    init {
        // The operation mode is set before any request is made, so every call below runs in
        // production mode.
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
        // Reported as started before any store call has answered; product and purchase results
        // arrive later through their own listener callbacks.
        billingListener.onBillingStarted(true)

        // Starts the initialization chain: onGetProducts calls updatePurchasesList while
        // isInitialized is still false.
        updateProductsList()
    }

    override fun onDestroy() {
        // Nothing to be done here
    }

    // region Billing

    override fun checkIfBillingIsAvailable(): Boolean {
        return !isInitialized
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        // Delegates with no game location and no tracking parameters.
        requestPurchase(productId, activity, null, emptyMap())
    }

    override fun requestPurchase(productId: String, activity: Activity,
                                 gameLocation: String?, customTrackingParams: Map<String, String>?) {
        // A second request while one is pending is rejected at once; the flag and currentProductId
        // are left untouched, so the pending payment keeps its product id.
        if (isPurchaseInProgress) {
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation)
            billingListener.onPurchaseFinished(
                    PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
            return
        }

        // Both values are set before startPayment so that onPayment sees them whenever the
        // callback arrives.
        isPurchaseInProgress = true
        currentProductId = productId

        iapHelper.startPayment(productId, PASS_THROUGH_PARAM, samsungListener)
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams ?: mapOf())
    }

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        // Find the purchase that corresponds to this sku, get the token and consume
        val foundPurchase = productsPurchased.firstOrNull { it.sku == consumeOperation.productId }
        // Consuming needs the stored purchase token, so a product missing from productsPurchased
        // fails immediately with an empty order id.
        if (foundPurchase == null) {
            Log.e(TAG, "consume failed: purchase not found for sku ${consumeOperation.productId}")
            billingListener.onConsumeFinished(ConsumeInfo(consumeOperation.productId, ""), false)
            return
        }

        productsPurchased.forEachIndexed { _, _ -> }

        // Consume purchased item and return the given consume info
        iapHelper.consumePurchasedItems(foundPurchase.token, object: OnConsumePurchasedItemsListener {
            override fun onConsumePurchasedItems(vo: ErrorVo?, results: ArrayList<ConsumeVo>?) {
                // Return results of consume operation
                val consumeInfo = ConsumeInfo(foundPurchase.sku, foundPurchase.orderId)
                // A null error object counts as a failure; only error code 0 succeeds, and only
                // then is the purchase removed, so a failed consume can be retried.
                if(vo == null || vo.errorCode != 0) {
                    Log.e(TAG, "consume failed: ${vo?.errorString}")
                    billingListener.onConsumeFinished(consumeInfo, false)
                } else {
                    Log.i(TAG, "consume succeeded")
                    billingListener.onConsumeFinished(consumeInfo, true)

                    // Remove consumed purchase from list
                    productsPurchased.remove(foundPurchase)
                }

            }
        })
    }

    override fun resetSubscriptionExpirations() {
        // Nothing is done in Samsung
    }

    /**
     * Subscriptions use the same payment flow as items; onPayment tells them apart by the purchase
     * type the store returns.
     */
    override fun requestSubscription(productId: String, activity: Activity) {
        requestPurchase(productId, activity,null, emptyMap())
    }

    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?,
                                     customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {
        requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }


    // endregion Billing

    // region Products

    override fun getProductsList() : List<ProductInfo> {
        // Returns the backing list itself, so callers see later refreshes in place.
        return productsInfoList
    }

    override fun getProduct(productId: String): ProductInfo? {
        return productsInfoList.firstOrNull { it.sku == productId }
    }

    override fun updateProductsList() {
        // A concurrent call reports false right away without starting a fetch; the fetch already
        // in flight still reports its own result later.
        if (!isProductsUpdateInProgress) {
            isProductsUpdateInProgress = true
            iapHelper.getProductsDetails("", samsungListener)
        } else {
            billingListener.onProductsUpdateFinished(false)
        }
    }
    // endregion Products

    // region Purchases
    override fun getPurchases() : List<PurchaseInfo> {
        // Returns a snapshot copy, so callers can iterate it while callbacks change the set.
        return productsPurchased.toList()
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return productsPurchased.firstOrNull { it.sku == productId }
    }
    override fun updatePurchasesList() {
        // The set is emptied before the guard, so until onGetOwnedProducts refills it,
        // getPurchases and getPurchase find nothing.
        productsPurchased.clear()
        if (!isPurchasesUpdateInProgress) {
            isPurchasesUpdateInProgress = true
            iapHelper.getOwnedList("all", samsungListener)
        } else {
            // Command is already in progress so we will not trigger a new update
            billingListener.onPurchasesUpdateFinished(false)
        }
    }
    // endregion Purchases

    private fun submitPurchaseSucceededAnalyticsEvent(purchaseVO: PurchaseVo) {
        // Purchase date parsed from a string formatted as "yyyy-MM-dd HH:mm:ss"
        val purchaseDate: Date? = if (purchaseVO.purchaseDate != null) {
            // SimpleDateFormat.parse(String) throws ParseException when the text does not match
            // the pattern; on success the Date's epoch milliseconds are reported.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(purchaseVO.purchaseDate)
        } else {
            Log.e(TAG, "PurchaseDate on purchaseVo is null, this is unexpected behavior")
            null
        }

        // Without a date, no succeeded event is sent, but the purchase flow itself still
        // completes.
        if (purchaseDate == null) return

        // The subscription period is unknown, so "?" is reported
        billingAnalytics.onPurchaseSucceeded(currentProductId, purchaseVO.purchaseId, purchaseDate.time, "?")
    }

    /**
     * Only logs the comparison; the check that actually rejects a mismatched purchase is in
     * onPayment.
     */
    private fun validatePassThrough(passThrough: String) {
        if (PASS_THROUGH_PARAM == passThrough) {
            Log.d(TAG, "passThrough matched")
        } else {
            Log.e(
                    TAG,
                    "passThrough did not match, something is wrong"
            )
        }
    }

    /**
     * Inner class so the callbacks can update the outer flags, lists and currentProductId
     * directly.
     */
    private inner class SamsungBillingListener : OnGetOwnedListListener, OnGetProductsDetailsListener, OnPaymentListener {
        override fun onGetOwnedProducts(vo: ErrorVo?, ownedList: ArrayList<OwnedProductVo>?) {
            Log.d(TAG, "OnGetOwnedProducts invoked")
            // Cleared before validation so that any outcome, even a failing one, allows the next
            // updatePurchasesList to start a fetch.
            isPurchasesUpdateInProgress = false

            // Validate that data was retrieved
            if (vo == null || ownedList == null) {
                // There is undefined behavior from Samsung's part, we log this and finish
                Log.e(TAG, "ErrorVO is null, this is undefined behavior")
                billingListener.onPurchasesUpdateFinished(false)
                return
            }

            // Handle error codes on preconditions
            if(vo.errorCode != 0) {
                Log.e(TAG, "onGetOwnedProducts > ErrorCode [" + vo.errorCode + "]")
                Log.e(TAG, "onGetOwnedProducts > ErrorString [" + (vo.errorString ?: "") + "]")
                billingListener.onPurchasesUpdateFinished(false)
                return
            }

            // Each owned product is reported as a SUCCESS purchase with isInitialState set, so
            // listeners get restored purchases through the same callback as new ones and can tell
            // them apart.
            for(item in ownedList) {
                Log.d(TAG, "Owned Item id: " + item.itemId)
                Log.d(TAG, "Owned item type: " + item.type)

                val purchaseInfo = PurchaseInfo(
                        item.itemId,
                        item.paymentId,
                        item.purchaseId,
                        item.type == "subscription",
                        isInitialState = true
                )

                // Add all items to purchases and trigger event
                productsPurchased.add(purchaseInfo)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
            }

            billingListener.onPurchasesUpdateFinished(true)
            // Set only after a successful fetch; on any failure it stays false and the next
            // successful product fetch retries the owned-list request.
            isInitialized = true
        }

        override fun onGetProducts(vo: ErrorVo?, productList: ArrayList<ProductVo>?) {
            Log.d(TAG, "OnGetProducts invoked")
            // Cleared first so a failing response does not block later updateProductsList calls.
            isProductsUpdateInProgress = false

            // Validate vo object is returned
            if (vo == null || productList == null) {
                // There is undefined behavior from Samsung's part, we log this and finish
                Log.e(TAG, "Error vo is null, this is undefined behavior")
                billingListener.onProductsUpdateFinished(false)
                return
            }

            // Handle error codes on preconditions
            if(vo.errorCode != 0) {
                Log.e(TAG, "onGetProducts > ErrorCode [" + vo.errorCode + "]")
                Log.e(TAG, "onGetProducts > ErrorString [" + (vo.errorString ?: "") + "]")
                billingListener.onProductsUpdateFinished(false)
                return
            }

            // Read product details and add to Product Info List
            productsInfoList.clear()
            // The list is cleared only after both checks pass, so an error response keeps the
            // products from the last successful fetch.
            for(product in productList) {
                // The price becomes micros by multiplying and truncating toward zero, e.g.
                // itemPrice 2.5 gives 2500000; the description field carries the store's formatted
                // price string.
                val productInfo = ProductInfo(
                        sku = product.itemId,
                        description = product.itemPriceString,
                        priceAmountMicros = (product.itemPrice*1000000).toLong(),
                        localizedTitle = product.itemName,
                        currencyCode = product.currencyCode,
                        type = if (product.type.equals("subscription")) ProductType.SUBSCRIPTION else ProductType.IN_APP
                )

                productsInfoList.add(productInfo)
            }

            // Listeners hear of the product update before the purchases update that follows is
            // started.
            billingListener.onProductsUpdateFinished(true)

            // Update purchases
            if (!isInitialized) {
                updatePurchasesList()
            }
        }

        override fun onPayment(errorVO: ErrorVo?, purchaseVO: PurchaseVo?) {
            Log.d(TAG, "onPayment invoked")
            isPurchaseInProgress = false
            // Built from currentProductId because purchaseVO may be null in the failure paths
            // below.
            val result = PurchaseInfo(sku = currentProductId)

            // First we validate that we will be able to process this event
            if (errorVO == null) {
                Log.e(TAG, "ErrorVO is null, this is undefined behavior")
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "Undefined behavior from Samsung")
                billingListener.onPurchaseFinished(result, BillingListener.PurchaseResult.FAILED)
                return
            }

            if(errorVO.errorCode != 0) {
                Log.e(TAG, "onPayment > ErrorCode [" + errorVO.errorCode + "]")
                Log.e(TAG, "onPayment > ErrorString [" + (errorVO.errorString ?: "") + "]")
                billingListener.onPurchaseFinished(result, BillingListener.PurchaseResult.FAILED)

                // Only this error code also sends a product-not-found analytics event; any other
                // nonzero code only reports FAILED to the listener.
                if (errorVO.errorCode == -1005) {
                    billingAnalytics.onPurchaseFailed_ProductNotFound(currentProductId, "?")
                }
                return
            }


            if (purchaseVO == null) {
                Log.e(TAG, "PurchaseVO is null, this is undefined behavior from the samsung store")
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "Undefined behavior from Samsung")
                billingListener.onPurchaseFinished(result, BillingListener.PurchaseResult.FAILED)
                return
            }

            // Validate pass through parameter matches
            validatePassThrough(purchaseVO.passThroughParam)
            // Same comparison as in validatePassThrough, repeated here to stop the flow on a
            // mismatch.
            if (PASS_THROUGH_PARAM != purchaseVO.passThroughParam) {
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "Pass through parameter did not match")
                billingListener.onPurchaseFinished(result, BillingListener.PurchaseResult.FAILED)
                return
            }

            // Register the purchased item
            val purchasedInfo = PurchaseInfo(
                    purchaseVO.itemId,
                    purchaseVO.paymentId,
                    purchaseVO.purchaseId,
                    purchaseVO.type == "subscription"
            )
            // Added before the type check, so a purchase of an unsupported type is still kept in
            // productsPurchased even though FAILED is reported for it.
            productsPurchased.add(purchasedInfo)



            // Handle different types of purchases
            when(purchaseVO.type) {
                "subscription" -> {
                    // Success, no further action required
                    Log.d(TAG, "Success on subscription")
                    // Analytics run in order: succeeded (skipped without a date), then flow
                    // completed, then the listener result.
                    submitPurchaseSucceededAnalyticsEvent(purchaseVO)
                    billingAnalytics.onPurchaseFlowCompleted(currentProductId, purchaseVO.purchaseId)
                    billingListener.onPurchaseFinished(purchasedInfo, BillingListener.PurchaseResult.SUCCESS)
                }
                "item" -> {
                    submitPurchaseSucceededAnalyticsEvent(purchaseVO)
                    billingAnalytics.onPurchaseFlowCompleted(currentProductId, purchaseVO.purchaseId)

                    // Both branches report SUCCESS alike; nothing is consumed here, and consuming
                    // is left to a later consumeProduct call with this product id.
                    if (purchaseVO.isConsumable) {
                        Log.d(TAG, "Request to consume an item: ${purchaseVO.itemId}, ${purchaseVO.purchaseId}")
                        billingListener.onPurchaseFinished(purchasedInfo, BillingListener.PurchaseResult.SUCCESS)
                    } else {
                        Log.d(TAG, "Success on non-consumable item")
                        billingListener.onPurchaseFinished(purchasedInfo, BillingListener.PurchaseResult.SUCCESS)
                    }
                }
                else -> {
                    // Any type other than "subscription" or "item" is reported as FAILED, with no
                    // analytics failure event.
                    Log.e(TAG, "Unsupported Item ID, ${purchaseVO.itemId}")
                    billingListener.onPurchaseFinished(purchasedInfo, BillingListener.PurchaseResult.FAILED)
                }
            }
        }
    }
}
