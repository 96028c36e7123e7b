/*
 * Forwards purchase, product and restore requests to one injected store, and exposes the manager
 * through a static accessor. Each construction registers itself as the shared instance, replacing
 * any earlier one, so getInstance fails until a manager exists. Country code, store URL and
 * player-ID provider apply only to the matching store type; otherwise they return an empty string
 * or do nothing.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import com.flexionmobile.fdk.slho
import com.beltatia.platform.services.purchases.flexion.FlexionStore
import com.beltatia.platform.services.purchases.google.GoogleStore
import kotlin.jvm.Throws

class PurchasesStoreManager(private val store: IStore) {
    companion object {
        /**
         * Null until the first manager is constructed.
         */
        private var instance: PurchasesStoreManager? = null
        fun getInstance(): PurchasesStoreManager {
            instance?.let { return it }
            // error throws IllegalStateException, so callers get an exception rather than null.
            error("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
        }
    }

    init {
        instance = this
    }

    fun requestSubscription(sku: String, activity: Activity, placementID: String, referralTaskID: String? = null) {
        store.requestSubscription(sku, activity, placementID, referralTaskID)
    }

    fun finishTransaction(purchaseJson: String, isAcknowledge: Boolean) {
        store.finishTransaction(purchaseJson, isAcknowledge)
    }

    /**
     * Empty string for any store other than GoogleStore.
     */
    val countryCode: String
        get() = if (store is GoogleStore) store.countryCode else ""

    val productsList: MutableList<ProductInfo>
        get() = store.getProductsList()

    val storeUrl: String
        /**
         * Declares slho for Java callers, since getStoreUrl may throw it.
         */
        @Throws(slho::class)
        get() = if (store is FlexionStore) store.getStoreUrl() else ""

    fun requestNewProducts(oneTimeProducts: Set<String>, subscriptions: Set<String>) {
        store.requestNewProducts(oneTimeProducts, subscriptions)
    }

    fun requestProducts() {
        store.requestProducts()
    }

    fun requestPurchase(sku: String, activity: Activity, deepLink: String) {
        store.requestPurchase(sku, activity, deepLink)
    }

    fun restorePurchases() {
        store.restorePurchases()
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        if (store is GoogleStore) store.setCustomPlayerIdProvider(customPlayerIdProvider)
    }

    fun updateInstance(consumableSkus: Set<String>, nonConsumableSkus: Set<String>, subscriptionSkus: Set<String>) {
        store.updateInstance(consumableSkus, nonConsumableSkus, subscriptionSkus)
    }
}
