/*
 * Pairs an outcome code with the parsed reply or an error message and HTTP status.
 */
package com.beltatia.platform.services.purchases.google.verifier

data class ReceiptVerifierResult(
    val code: VerifierResultCode,
    val response: ReceiptVerifierResponse? = null,
    val errorMessage: String? = null,
    val errorCode: Int? = null
)
