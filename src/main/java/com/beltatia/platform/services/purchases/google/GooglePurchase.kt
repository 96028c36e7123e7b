package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.ReceiptType
import org.json.JSONObject
import com.android.billingclient.api.Purchase as BillingPurchase

/**
 * A Google Play purchase as the store reports it, with the product type it was queried or bought
 * under, the store currency and the game's product id. Equal purchases are one key in the
 * verifier's task map and one entry in the purchased set, so the fields the verification sets
 * later stay out of equality and out of the stored form (transient).
 */
data class GooglePurchase(
    val sku: String,
    val orderId: String,
    val token: String,
    val purchaseTime: Long,
    /** The store's raw purchase state: 0 purchased, 1 canceled, 4 pending. */
    val purchaseState: Int,
    val isAcknowledged: Boolean,
    val itemType: String,
    val currencyCode: String,
    val gameProductId: String?,
    val developerPayload: String,
    val originalJson: String,
    val packageName: String,
    val signature: String,
) {
    constructor(purchase: BillingPurchase, itemType: String, currencyCode: String, gameProductId: String?) : this(
        purchase.products.firstOrNull().orEmpty(), purchase.orderId.orEmpty(), purchase.purchaseToken,
        purchase.purchaseTime, JSONObject(purchase.originalJson).optInt("purchaseState", 0), purchase.isAcknowledged,
        itemType, currencyCode, gameProductId, purchase.developerPayload, purchase.originalJson,
        purchase.packageName, purchase.signature
    )

    /** The purchase token: the one id the store gives every purchase, pending or test ones too. */
    val id: String
        get() = token

    /** Set from the receipt verifier's answer. */
    @Transient
    var receiptType: ReceiptType = ReceiptType.PRODUCTION

    @Transient
    var subscriptionExpireTime: Long = 0L

    @Transient
    var validationRetryCount: Int = 0

    fun isSubscription(): Boolean = itemType == BillingClient.ProductType.SUBS
}

fun GooglePurchase.toDomain(): Purchase {
    return Purchase(sku, orderId, currencyCode, purchaseTime, receiptType, subscriptionExpireTime)
}
