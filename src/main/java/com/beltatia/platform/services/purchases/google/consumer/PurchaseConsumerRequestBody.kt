/*
 * Groups a tenant id, SKU and purchase token into one immutable value.
 */
package com.beltatia.platform.services.purchases.google.consumer

data class PurchaseConsumerRequestBody(
    val tenantId: String,
    val sku: String,
    val purchaseToken: String
)
