/*
 * The setters store the requested product, the game product id and the currency in fields that
 * onPurchasesUpdated reads, so they must be set before the flow's result arrives. With no current
 * product set, the result uses an empty sku and the INAPP type. On OK, each store purchase becomes
 * a GooglePurchase whose payload is stored under its order id, and the whole list goes to the
 * purchases handler as new purchases. A cancel or any other failure is sent to analytics and
 * reported to the listener as an error. An already-owned item goes through the handler as a
 * restore, but only when the purchased set holds it.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.LocalPayloadManager
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics

/**
 * Receives the outcome of each billing flow that GoogleStore launches. The store sets the product
 * being bought, its game product id and the store currency before each flow.
 */
class PurchaseUpdatedListener(
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchasesHandler: PurchasesHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val localPayloadManager: LocalPayloadManager
) : PurchasesUpdatedListener {

    private var currencyCode: String = ""
    private var currentProduct: PurchaseRequestInfo? = null
    private var gameProductId: String? = null

    fun setCurrencyCode(currencyCode: String) {
        this.currencyCode = currencyCode
    }

    fun setCurrentProduct(currentProduct: PurchaseRequestInfo) {
        this.currentProduct = currentProduct
    }

    fun setGameProductId(gameProductId: String?) {
        this.gameProductId = gameProductId
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The sku and item type come from the requested product, not from the purchases the store
        // returned, so every error below names the sku that was asked for.
        val sku = currentProduct?.sku.orEmpty()
        // Only an explicit true makes it SUBS. A null product or a product that is not a
        // subscription gives INAPP.
        val itemType = if (currentProduct?.isSubscription == true) ProductType.SUBS else ProductType.INAPP
        Logger.log(this, "onPurchasesUpdated resultCode: ${BillingResponse.Companion.getByCode(billingResult.responseCode).label}")
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // The store may pass null purchases even with OK; orEmpty turns that into an empty
                // list, so the handler is then called with no purchases.
                val googlePurchases = purchases.orEmpty().map { GooglePurchase(it, itemType, currencyCode, gameProductId) }
                // The payload saved by SKU when the flow started now also stands under the order id.
                googlePurchases.forEach { localPayloadManager.savePayloadByTransactionId(it.orderId, it.sku) }
                // A pending payment (raw state 4) is not validated until the store reports it paid.
                googlePurchases.filter { it.purchaseState == 4 }.forEach {
                    // The pending purchase is only reported to the listener here. It stays in
                    // googlePurchases, which is passed whole to processPurchases below.
                    purchasesListener.onPurchaseError(PurchaseErrorResult(it.sku, PurchaseErrorType.PURCHASE_PENDING, "Purchase of ${it.sku} is pending"))
                }
                // isPurchaseRestore false marks these as purchases made in this flow, as opposed
                // to the restore path used for already-owned items.
                purchasesHandler.processPurchases(googlePurchases, isPurchaseRestore = false)
            }
            BillingResponseCode.USER_CANCELED -> {
                // Analytics hears of the cancel before the listener gets the USER_CANCELED error,
                // both keyed by the requested sku.
                purchasesAnalytics.onPurchaseCanceled(sku)
                purchasesListener.onPurchaseError(PurchaseErrorResult(sku, PurchaseErrorType.USER_CANCELED, "User canceled the purchase of $sku"))
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The owned purchase goes through the restore path, reported as a success.
                val owned = purchasedProductsManager.getPurchase(sku)
                // With no stored purchase for this sku there is nothing to restore, so the owned
                // state is reported as an error. The return comes before the analytics flow is
                // switched.
                if (owned == null) {
                    purchasesListener.onPurchaseError(PurchaseErrorResult(sku, PurchaseErrorType.PRODUCT_ALREADY_OWNED, "Product $sku is already owned"))
                    return
                }
                purchasesAnalytics.switchToAlreadyOwnedFlow(sku)
                // The stored purchase is handed on as a restore and flagged as already owned, so
                // it is handled as owned rather than as a new purchase.
                purchasesHandler.processPurchases(listOf(owned), isPurchaseRestore = true, isAlreadyOwned = true)
            }
            else -> {
                // Every response code not matched above ends here. For example, code 3 gives
                // analytics the code with its debug message, and the listener gets FAILED with
                // "Google SDK failed with code 3".
                purchasesAnalytics.onPaymentFailed(sku, billingResult.responseCode, billingResult.debugMessage)
                purchasesListener.onPurchaseError(PurchaseErrorResult(sku, PurchaseErrorType.FAILED, "Google SDK failed with code ${billingResult.responseCode}"))
            }
        }
    }
}
