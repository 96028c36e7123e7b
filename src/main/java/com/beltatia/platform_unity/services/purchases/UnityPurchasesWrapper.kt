package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.flexionmobile.fdk.slho
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchasesStoreManager

/**
 * Every call below does nothing, or returns null or empty, until an init method has set instance.
 */
object UnityPurchasesWrapper {

    @Suppress("MemberVisibilityCanBePrivate")
    internal var instance: PurchasesStoreManager? = null

    /**
     * Request to buy a product and get it once the buy succeeded.
     *
     * @param activity      The main or any activity
     * @param productId     Store ID of the product
     * @param payload       Payload to be included on the buy request
     */
    @JvmStatic
    fun buyProduct(activity: Activity, productId: String, payload: String) {
        instance?.requestPurchase(productId, activity, payload)
    }

    /**
     * Request to buy a subscription product and get access it once the buy succeeded.
     *
     * @param activity      The main or any activity
     * @param productId     Store ID of the product
     * @param payload       Payload to be included on the buy request
     * @param offerId       Optional offer id
     */
    @JvmStatic
    fun buySubscription(
        activity: Activity,
        productId: String,
        payload: String,
        offerId: String?
    ) {
        instance?.requestSubscription(productId, activity, payload, offerId)
    }

    /**
     * Outside world asks to finish a transaction with the specified ID.
     */
    @JvmStatic
    fun finishTransaction(transactionId: String, success: Boolean) {
        instance?.finishTransaction(transactionId, success)
    }

    /**
     * @return The store's country code, or null when not initialized.
     */
    @JvmStatic
    fun getCountryCode(): String? {
        return instance?.countryCode
    }

    // Prepares a string message with all products data for Unity, separated by "|"
    @JvmStatic
    fun getProductsList(): String {
        val stringBuilder = StringBuilder()
        // Returns an empty string when there is no instance or no product list.
        val iterator: Iterator<ProductInfo> = instance?.productsList?.iterator() ?: return stringBuilder.toString()
        while (iterator.hasNext()) {
            stringBuilder.append(iterator.next().toBuilderString())
            // The separator goes only between entries: three products give "a|b|c", with two
            // separators.
            if (iterator.hasNext())
                stringBuilder.append("|")
        }
        return stringBuilder.toString()
    }

    /**
     * Gets the store URL, or an empty string if unavailable.
     */
    @JvmStatic
    @Throws(slho::class)
    fun getStoreUrl(): String {
        // Returns an empty string, not null, when the wrapper isn't initialized.
        return instance?.storeUrl ?: ""
    }

    /**
     * FLEXION BILLING INITIALIZATION
     */
    @JvmStatic
    fun initWithFlexion(
        activity: Activity,
        products: Array<String>,
        sandbox: Boolean,
        url: String
    ) {
        Logger.log(activity, "Initializing Flexion Billing")
        // Duplicate product IDs collapse into a single set entry.
        val staticProductIds: Set<String> = setOf(*products)
        // A second init doesn't rebuild the instance. It updates the existing one, even if that
        // one was built for another store. Flexion passes empty consumable and service sets.
        if (instance == null) {
            instance = PurchasesBuilderFactory.INSTANCE.createBuilder(activity, sandbox, url)
                .withFlexion()
                .withProducts(staticProductIds)
                .build()
        } else {
            Logger.warn(UnityPurchasesWrapper::class.java, "Already initialized, instance will be updated")
            instance?.updateInstance(staticProductIds, emptySet(), emptySet())
        }
    }

    /**
     * GOOGLE BILLING INITIALIZATION
     */
    @JvmStatic
    fun initWithGoogle(
        activity: Activity,
        products: Array<String>,
        consumables: Array<String>,
        googleDefaultServices: Array<String>,
        customPayload: Map<String, String>,
        sandbox: Boolean,
        url: String
    ) {
        val staticProductIds: Set<String> = setOf(*products)
        val consumableProductIds: Set<String> = setOf(*consumables)
        val googleEnabledServices: Set<String> = setOf(*googleDefaultServices)
        // The payload is stored under the "default" key before the instance is built or updated.
        // This also happens on re-init, replacing any earlier default payload.
        setCustomPayload(customPayload)
        if (instance != null) {
            Logger.warn(UnityPurchasesWrapper::class.java, "Already initialized, instance will be updated")
            instance?.updateInstance(staticProductIds, consumableProductIds, googleEnabledServices)
        } else {
            Logger.log(activity, "Initializing Google Billing")
            instance = PurchasesBuilderFactory.INSTANCE.createBuilder(activity, sandbox, url)
                .withGoogle()
                .withProducts(staticProductIds)
                .withConsumables(consumableProductIds)
                .withEnabledServices(googleEnabledServices)
                .build()
        }
    }

    /**
     * Requests the preparation of the specified products for purchase.
     */
    @JvmStatic
    fun requestNewProducts(products: Array<String>, consumables: Array<String>) {
        val updatedStaticIds: Set<String> = setOf(*products)
        val updatedConsumableIds: Set<String> = setOf(*consumables)
        instance?.requestNewProducts(updatedStaticIds, updatedConsumableIds)
    }

    /**
     * Requests the preparation of the currently set products for purchase.
     */
    @JvmStatic
    fun requestProducts() {
        instance?.requestProducts()
    }

    /**
     * Request to restore previous purchases for the current store.
     */
    @JvmStatic
    fun restorePurchases() {
        instance?.restorePurchases()
    }

    /**
     * Sets the custom payload to be appended in the purchase data.
     */
    @JvmStatic
    fun setCustomPayload(customPayload: Map<String, String>, payloadKey: String = "default") {
        // Any payload already stored under the same key is replaced.
        PurchasesBuilderFactory.INSTANCE.customPayload[payloadKey] = customPayload
    }

    @JvmStatic
    fun setCustomPlayerId(customPlayerId: String?) {
        // The provider always returns the ID captured here. If there is no instance yet, the ID is
        // dropped and isn't applied by a later init.
        instance?.setCustomPlayerIdProvider(object: CustomPlayerIdProvider() {
            override fun onCustomPlayerIdRequested(): String? {
                return customPlayerId
            }
        })
    }
}
