/*
 * Collects the store choice and its options into the BillingManagerSettings passed in, then
 * build() assembles the BillingManager. Each with* method writes to that settings object (its
 * type, flags or string-keyed properties) or to a builder field, and returns the builder so calls
 * can be chained. Only one store method may be called per builder. build() wraps the configured
 * listener in a BroadcastBillingListener and asks BillingManagerFactory for the store
 * implementation. It then wires the result back into that listener and into the analytics headers,
 * so a store must be chosen before build().
 */
package com.eldatec.libs.billing

import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.billing.utils.BroadcastBillingListener

class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {
    private var payingUser: Boolean? = null
    /**
     * Kept on the builder rather than in the settings; build() applies it only when the type is
     * GOOGLE, so setting it for other stores has no effect.
     */
    private var payloadBuilder: PayloadBuilder? = null
    fun withProducts(products: List<String?>): BillingManagerBuilder {
        billingManagerSettings.putProperty("productsKey", products)
        return this
    }

    fun withGoogle(
        publicKey: String,
        validatorSkuWhiteList: List<String?>
    ): BillingManagerBuilder {
        // Throws if a store was already chosen, so calling withGoogle after withAmazon, or twice,
        // fails.
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.GOOGLE
        billingManagerSettings.putProperty("publicKey", publicKey)
        billingManagerSettings.putProperty(
            "skuWhiteList",
            validatorSkuWhiteList
        )

        // creates default verifier, if no other one is needed
        if (billingManagerSettings.getProperty("receiptVerifier") == null) {
            billingManagerSettings.putProperty(
                "receiptVerifier",
                ReceiptVerifierServer()
            )
        }
        return this
    }

    fun withAmazon(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.AMAZON
        return this
    }

    fun withDebug(debug: Boolean): BillingManagerBuilder {
        billingManagerSettings.isDebug = debug
        return this
    }

    fun withPayloadBuilder(builder: PayloadBuilder?): BillingManagerBuilder {
        payloadBuilder = builder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        billingManagerSettings.putProperty(
            "customPlayerIdProvider",
            provider
        )
        return this
    }

    fun withXiaomi(
        appId: String,
        appKey: String,
        xiaomiConsumables: List<ProductInfo?>?,
        xiaomiNonConsumables: List<ProductInfo?>?
    ): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.XIAOMI
        billingManagerSettings.putProperty("appId", appId)
        // The Xiaomi app key goes under the same property key that withGoogle uses for the Google
        // public key.
        billingManagerSettings.putProperty("publicKey", appKey)
        billingManagerSettings.putProperty(
            "xiaomiConsumables",
            xiaomiConsumables ?: emptyList<Any>()
        )
        billingManagerSettings.putProperty(
            "xiaomiNonConsumables",
            xiaomiNonConsumables ?: emptyList<Any>()
        )
        return this
    }

    fun withSamsung(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.SAMSUNG
        return this
    }

    fun build(): BillingManager {
        // The original listener goes into a ListenersWrapper that both the broadcast listener and
        // the BillingManager receive. The broadcast listener then replaces it in the settings, so
        // the store implementation created below reports through it.
        val listeners = ListenersWrapper()
        listeners.add(billingManagerSettings.billingListener)
        val billingListener = BroadcastBillingListener(
            billingManagerSettings.context,
            listeners
        )
        billingManagerSettings.billingListener = billingListener
        val billingImpl = BillingManagerFactory.createBillingManager(
            billingManagerSettings
        ) ?: throw IllegalStateException("Billing required. Please provide a correct BillingManagerType.")
        val billingManager = BillingManager(
            billingManagerSettings.sharedPrefs,
            billingImpl, payingUser, listeners, billingManagerSettings.type
        )
        if (payloadBuilder != null && BillingManagerType.GOOGLE == billingManagerSettings.type) {
            billingManager.setPayloadBuilder(payloadBuilder)
        }
        billingManagerSettings.analyticsManager.addHeaderModifier(
            BuildHeaderModifier(
                billingManager
            )
        )
        // Done last because the broadcast listener was created before the manager existed.
        billingListener.setBillingManager(billingManager)
        return billingManager
    }

    /**
     * Passes only while the type is still NONE; otherwise check throws IllegalStateException.
     */
    private fun checkManagerAlreadySelected() {
        check(billingManagerSettings.type == BillingManagerType.NONE) { "Cannot use None billing provider" }
    }
}
