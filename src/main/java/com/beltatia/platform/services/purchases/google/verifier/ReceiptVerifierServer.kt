/*
 * Sends a receipt to the verifier service and turns the HTTP outcome into one of three result
 * codes. verify first checks the shared platform headers, then calls validateReceipt with the
 * enabled services joined into a query parameter. A 200 with a body becomes SUCCESS, 403, 5xx or a
 * thrown exception become KEEP_TRYING, and any other status becomes FAILURE carrying that status.
 * getErrorMessage reduces error bodies to message and description text.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.core.Logger
import com.beltatia.platform.core.PlatformNetworking
import org.json.JSONObject

class ReceiptVerifierServer(
    private val verifierService: ReceiptVerifierService = ServiceFactory.INSTANCE.receiptVerifierService
) {
    /**
     * A null body parses as an empty object, so only the separator remains; a non-JSON body makes
     * JSONObject throw, and verify's catch turns that into KEEP_TRYING.
     */
    private fun getErrorMessage(error: String?): String {
        val json = JSONObject(error ?: "{}")
        return "${json.optString("message")}. ${json.optString("description")}"
    }

    suspend fun verify(token: String,
                       enabledServices: Set<String>,
                       receipt: ReceiptVerifierBody): ReceiptVerifierResult {
        return try {
            // Without both the player and tenant id headers, no request is sent and the caller is
            // told to retry.
            if (!PlatformNetworking.INSTANCE.platformHeaders.containsKey("Wildlife-Platform-Player-Id")
                || !PlatformNetworking.INSTANCE.platformHeaders.containsKey("Wildlife-Platform-Tenant-Id")
            ) {
                Logger.warn(this, "Platform Headers were not found")
                return ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING)
            }

            // For example, {"a", "b"} becomes "a,b", and an empty set sends an empty value.
            val enabledServicesQuery = mapOf(
                "enabled_services" to enabledServices.joinToString(",")
            )

            val result = verifierService.validateReceipt(token, enabledServicesQuery, PlatformNetworking.INSTANCE.platformHeaders, receipt)
            val code = result.code()
            val receiptVerifierResponse = result.body()
            val errorBody = result.errorBody()
            Logger.log(this, "Validation result: code=%d, response=%s", code, receiptVerifierResponse.toString())

            // A 200 with a null body falls to the last branch and yields FAILURE with errorCode
            // 200.
            if (code == 200 && receiptVerifierResponse != null) {
                ReceiptVerifierResult(VerifierResultCode.SUCCESS, receiptVerifierResponse)
            } else if (code == 403 || code >= 500) {
                // 403 and 5xx errors are not treated as an invalid subscription
                // but as KEEP_TRYING
                val errorMessage = getErrorMessage(errorBody?.string())
                Logger.warn(this, errorMessage)
                ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING, errorMessage = errorMessage)
            } else {
                val errorMessage = getErrorMessage(errorBody?.string())
                Logger.warn(this, errorMessage)
                ReceiptVerifierResult(
                    code = VerifierResultCode.FAILURE,
                    errorMessage = errorMessage,
                    errorCode = code
                )
            }
        } catch (e: Exception) {
            // Covers network errors and error-body parsing failures alike, so none of them reach
            // the caller as FAILURE.
            Logger.warn(this, "Exception: %s", e.message)
            ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING)
        }
    }
}
