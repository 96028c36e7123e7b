package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.analytics.json.GsonProvider

/**
 * The stored form of a purchase (the verifier's pending and verified lists): its JSON. A string
 * that doesn't parse gives null.
 */
object PurchaseMapper {
    private val gson = GsonProvider.INSTANCE.gsonInstance

    fun mapToString(purchase: GooglePurchase): String = gson.toJson(purchase)

    fun mapFromString(value: String): GooglePurchase? {
        return try {
            gson.fromJson(value, GooglePurchase::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
