/*
 * Pairs a result code with an optional error message and error code, both null by default.
 */
package com.beltatia.platform.services.purchases.google.consumer

data class PurchaseConsumerResult(
    val code: PurchaseConsumerResultCode,
    val errorMessage: String? = null,
    val errorCode: Int? = null
)
