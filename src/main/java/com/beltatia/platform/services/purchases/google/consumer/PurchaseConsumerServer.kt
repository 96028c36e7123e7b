/*
 * Sends a consume request for one purchase to a backend service and turns the HTTP outcome into a
 * result code for the caller. consumePurchase first checks the platform headers for player and
 * tenant ids. It then builds the request body from the tenant id and the purchase's sku and token,
 * and sends it with those headers through the injected service. Missing headers, 5xx replies and
 * thrown exceptions give KEEP_TRYING, 2xx gives SUCCESS, and 429 and every other code give
 * FAILURE, with getErrorMessage supplying the message from error bodies.
 */
package com.beltatia.platform.services.purchases.google.consumer

import com.eldatec.libs.core.Logger
import com.beltatia.platform.core.PlatformNetworking
import com.beltatia.platform.services.purchases.google.GooglePurchase
import org.json.JSONException
import org.json.JSONObject

internal class PurchaseConsumerServer(
    private val purchaseConsumerService: PurchaseConsumerService = ServiceFactory.INSTANCE.getPurchaseConsumerService()
) {
    /**
     * Reads the "Err" field of an error body: a null body is parsed as "{}" and a missing field
     * gives an empty string, while a body that is not JSON gives a message starting with
     * "Unexpected exception".
     */
    private fun getErrorMessage(jsonString: String?): String {
        return try {
            JSONObject(jsonString ?: "{}").optString("Err")
        } catch (e: JSONException) {
            Logger.warn(this, e.message)
            "Unexpected exception: ${e.message}"
        }
    }

    suspend fun consumePurchase(purchase: GooglePurchase): PurchaseConsumerResult {
        return try {
            val purchaseConsumerBody: PurchaseConsumerRequestBody?

            // The player and tenant headers are both required by the consume endpoint
            val hasPlayerId = PlatformNetworking.INSTANCE.getPlatformHeaders().containsKey("Wildlife-Platform-Player-Id")
            val hasTenantId = PlatformNetworking.INSTANCE.getPlatformHeaders().containsKey("Wildlife-Platform-Tenant-Id")

            // Without either header no request is sent; the result is retryable and carries 400 as
            // its code.
            if(!hasPlayerId || !hasTenantId)
            {
                val errMessage = "Platform Headers were not found";
                Logger.warn(this, errMessage);
                return PurchaseConsumerResult(PurchaseConsumerResultCode.KEEP_TRYING, errMessage, 400)
            }

            val tenantId : String = PlatformNetworking.INSTANCE.getPlatformHeaders()["Wildlife-Platform-Tenant-Id"].orEmpty();
            purchaseConsumerBody = PurchaseConsumerRequestBody(
                    tenantId = tenantId,
                    sku = purchase.sku,
                    purchaseToken = purchase.token
                )


            val response = purchaseConsumerService.consumePurchase(hashMapOf(), PlatformNetworking.INSTANCE.getPlatformHeaders(), purchaseConsumerBody)
            val responseCode = response.code()
            Logger.log(this, "Purchase consume: code=%d, response=%s", responseCode, "${response.body()}")

            // Branches are tried in order: a 204 is SUCCESS, a 503 is KEEP_TRYING with the body's
            // Err text, and a 404 falls through to else as FAILURE.
            when (responseCode) {
                in 200..299 -> {
                    PurchaseConsumerResult(PurchaseConsumerResultCode.SUCCESS)
                }
                in 500..Int.MAX_VALUE -> {
                    val message = getErrorMessage(response.errorBody()?.string())
                    Logger.warn(this, message)
                    PurchaseConsumerResult(PurchaseConsumerResultCode.KEEP_TRYING, message, responseCode)
                }
                // 429 maps to FAILURE with a fixed message, and its error body is never read.
                429 -> {
                    val message = "Rate limit exceeded"
                    Logger.warn(this, message)
                    PurchaseConsumerResult(PurchaseConsumerResultCode.FAILURE, message, responseCode)
                }
                else -> {
                    val message = getErrorMessage(response.errorBody()?.string())
                    Logger.warn(this, message)
                    PurchaseConsumerResult(PurchaseConsumerResultCode.FAILURE, message, responseCode)
                }
            }
        } catch (e: Exception) {
            // Any thrown exception, network errors included, becomes KEEP_TRYING with no response
            // code.
            val message = "Unexpected exception: ${e.message}"
            Logger.warn(this, message)
            PurchaseConsumerResult(PurchaseConsumerResultCode.KEEP_TRYING, message)
        }
    }
}
