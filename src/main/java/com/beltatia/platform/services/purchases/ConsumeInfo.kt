/*
 * Pairs a product ID with the order ID it belongs to.
 */
package com.beltatia.platform.services.purchases

data class ConsumeInfo(
    val productId: String,
    val orderId: String
)
