/*
 * Records one purchase; expiry defaults to 0, and JSON and signature default to empty.
 */
package com.beltatia.platform.services.purchases

data class Purchase(
    val sku: String,
    val orderId: String,
    val currencyCode: String,
    val purchaseTime: Long,
    val receiptType: ReceiptType,
    val subsExpirationDate: Long = 0L,
    val purchaseJson: String = "",
    val signature: String = ""
)
