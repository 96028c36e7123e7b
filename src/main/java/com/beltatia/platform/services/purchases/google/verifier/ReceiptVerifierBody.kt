/*
 * Holds the purchase and device fields of a receipt verification request for Gson, which also
 * serializes private fields by their names. Only playerId gets a different JSON key, "player_id",
 * and by default Gson leaves out null adId, payload or playerId values.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.google.gson.annotations.SerializedName

data class ReceiptVerifierBody(
    private val developerPayload: String,
    private val itemType: String,
    private val orderId: String,
    private val originalJson: String,
    private val packageName: String,
    private val signature: String,
    private val sku: String,
    private val token: String,
    private val currencyCode: String,
    private val udid: String,
    private val fiu: String,
    private val adId: String?,
    private val deviceModel: String,
    private val payload: Map<String, String>?,
    @SerializedName("player_id")
    private val playerId: String?,
)
