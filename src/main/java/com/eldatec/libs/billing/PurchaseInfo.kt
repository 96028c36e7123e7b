package com.eldatec.libs.billing

open class PurchaseInfo @JvmOverloads constructor(
    val sku: String,
    val orderId: String = "",
    val token: String = "",
    val isSubscription: Boolean = false,
    // The time in millis in which the subscription expires if isSubscription is true and
    // this is a recurring subscription. 0 otherwise
    val subscriptionExpireTime: Long = 0,
    // Whether this subscription is a free trial
    val isFreeTrial: Boolean = false,
    // Error code that does not prevent the purchase from success.
    var errorCode: Int = 0,
    val isRestore: Boolean = false
) {
    /**
     * Equality uses only sku, orderId and token; purchases differing only in flags, expiry or
     * errorCode are equal. With the "" defaults, two purchases of the same sku with no order or
     * token compare equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherPurchaseInfo = other as? PurchaseInfo
        return sku == otherPurchaseInfo?.sku && orderId == otherPurchaseInfo?.orderId && token == otherPurchaseInfo?.token
    }

    /**
     * Built from the same three fields as equals, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = sku.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + token.hashCode()
        return result
    }
}
