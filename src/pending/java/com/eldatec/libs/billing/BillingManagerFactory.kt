/*
 * Turns a filled BillingManagerSettings into the store-specific IBilling implementation picked by
 * its type. The Google path builds an object graph by hand: preference files, a subscription
 * cache, receipt verifiers, acknowledge and consume helpers with their own retry schedulers, a
 * purchase update pipeline and a BillingClient. All of these share one internal listener and one
 * PurchasedProductsManager. The Amazon, Xiaomi and Samsung paths pass settings values straight
 * into their constructors. The settings are expected to come from BillingManagerBuilder.build(),
 * which has already swapped the listener for a BroadcastBillingListener and, for Google, stored a
 * receipt verifier.
 */
package com.eldatec.libs.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.billing.amazon.AmazonBilling
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.google.InternalGoogleBillingListener
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseConsumer
import com.eldatec.libs.billing.google.PurchaseUpdatedListener
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.RetryHandler
import com.eldatec.libs.billing.google.SubscriptionCache
import com.eldatec.libs.billing.google.UpdatePurchaseHandler
import com.eldatec.libs.billing.google.products.ProductDetailsManager
import com.eldatec.libs.billing.google.products.ProductsManager
import com.eldatec.libs.billing.google.products.SkuDetailsManager
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.google.verifier.VerifierEventsSender
import com.eldatec.libs.billing.samsung.SamsungBilling
import com.eldatec.libs.billing.utils.BroadcastBillingListener
import com.eldatec.libs.billing.xiaomi.MiPlatformIntegration
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import com.eldatec.libs.core.DeviceInfoRetriever
import java.util.concurrent.Executors

object BillingManagerFactory {
    @JvmStatic
    fun createBillingManager(settings: BillingManagerSettings): IBilling? {
        // The when covers every enum value; NONE returns null, which the builder turns into an
        // exception.
        return when (settings.type) {
            BillingManagerType.GOOGLE -> createGoogleBillingManager(settings)
            BillingManagerType.AMAZON -> createAmazonBillingManager(settings)
            BillingManagerType.XIAOMI -> createXiaomiBillingManager(settings)
            BillingManagerType.SAMSUNG -> createSamsungBillingManager(settings)
            BillingManagerType.NONE -> null
        }
    }

    private fun createGoogleBillingManager(billingManagerSettings: BillingManagerSettings): IBilling {
        val billingListener = billingManagerSettings.billingListener
        val billingAnalytics = billingManagerSettings.billingAnalytics
        // withGoogle stores a ReceiptVerifierServer under this key when the key is empty; if the
        // value is missing or of another type, this hard cast throws.
        val receiptVerifierServer =
            billingManagerSettings.getProperty(
                "receiptVerifier"
            ) as ReceiptVerifierServer
        // A missing or wrong-typed whitelist falls back to an empty list instead of failing.
        val skuWhiteList =
            billingManagerSettings.getProperty("skuWhiteList") as? List<String>
                ?: emptyList()
        val customPlayerIdProvider =
            billingManagerSettings.getProperty("customPlayerIdProvider") as? CustomPlayerIdProvider
        val model = DeviceInfoRetriever.getDeviceModel()

        // The internal GoogleBilling listener wraps the public listener.
        val internalListener: BillingListener = InternalGoogleBillingListener(
            billingListener
        )

        val applicationContext = billingManagerSettings.context
        val isDebug = billingManagerSettings.isDebug
        // Two separate preference files are used: the first is shared by FreeTrialHandler and
        // UpdatePurchaseHandler, and the second holds only the subscription cache.
        val sharedPrefs =
            applicationContext.getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE)
        val subscriptionSharedPrefs =
            applicationContext.getSharedPreferences(
                "com.topfreegames.billing.subscache",
                Context.MODE_PRIVATE
            )
        val subscriptionCache = SubscriptionCache(subscriptionSharedPrefs, isDebug)
        val appInstallId = AnalyticsInfoRetriever.getFirstInstallId(applicationContext)
        val receiptVerifier = ReceiptVerifier(
            applicationContext,
            receiptVerifierServer,
            appInstallId,
            model,
            isDebug,
            null,
            customPlayerIdProvider
        )
        // This one instance is handed to the acknowledger, the update handler, the update
        // listener, the consumer and GoogleBilling, so all of them work on the same object.
        val purchasedProductsManager = PurchasedProductsManager()
        // Each of the three RetryHandlers (acknowledger, consumer, GoogleBilling) gets its own
        // single-thread scheduler. Tasks on one scheduler run one at a time, without waiting on
        // the other two.
        val purchaseAcknowledgerScheduler = Executors.newScheduledThreadPool(1)
        val purchaseAcknowledgerRetryHandler = RetryHandler(purchaseAcknowledgerScheduler)
        val purchaseAcknowledger = PurchaseAcknowledger(
            billingAnalytics, purchaseAcknowledgerRetryHandler, purchasedProductsManager
        )

        val freeTrialHandler = FreeTrialHandler(sharedPrefs)
        val verifierEventsSender = VerifierEventsSender(billingAnalytics)
        // Subscriptions and one-time purchases get separate verifiers over the same
        // ReceiptVerifier and events sender. Only the subscription verifier also receives the
        // free-trial handler and the cache.
        val subscriptionReceiptVerifier = SubscriptionVerifier(
            receiptVerifier,
            internalListener,
            verifierEventsSender,
            freeTrialHandler,
            subscriptionCache
        )
        val purchaseReceiptVerifier =
            PurchaseVerifier(receiptVerifier, internalListener, verifierEventsSender)
        val updatePurchaseHandler = UpdatePurchaseHandler(
            sharedPrefs,
            billingAnalytics,
            internalListener,
            subscriptionReceiptVerifier,
            purchaseReceiptVerifier,
            skuWhiteList,
            receiptVerifier,
            purchasedProductsManager,
            purchaseAcknowledger,
            subscriptionCache
        )
        val purchaseUpdatedListener = PurchaseUpdatedListener(
            billingAnalytics,
            internalListener,
            updatePurchaseHandler,
            purchasedProductsManager
        )
        val billingClient = BillingClient.newBuilder(applicationContext)
            .enablePendingPurchases()
            .setListener(purchaseUpdatedListener)
            .build()
        // The client needs purchaseUpdatedListener, which is built from the update handler that
        // already holds the acknowledger. That cycle is why the acknowledger receives the client
        // here through a setter, after construction.
        purchaseAcknowledger.setBillingClient(billingClient)
        val purchaseConsumerScheduler = Executors.newScheduledThreadPool(1)
        val purchaseConsumerRetryHandler = RetryHandler(purchaseConsumerScheduler)
        val purchaseConsumer = PurchaseConsumer(
            billingClient,
            billingAnalytics,
            internalListener,
            purchasedProductsManager,
            purchaseConsumerRetryHandler
        )

        // An OK response to this feature check selects ProductDetailsManager; any other response
        // code selects SkuDetailsManager.
        val result = billingClient.isFeatureSupported("fff")
        val productsDetailsManger: ProductsManager =
            if (result.responseCode == BillingClient.BillingResponseCode.OK) ProductDetailsManager() else SkuDetailsManager()
        // The same listener, verifiers, consumer and subscription cache built above are passed in,
        // so GoogleBilling and the update pipeline act on shared instances.
        val billingManager = GoogleBilling(
            billingClient,
            billingManagerSettings.products,
            (billingAnalytics),
            internalListener,
            purchaseUpdatedListener,
            updatePurchaseHandler,
            subscriptionReceiptVerifier,
            receiptVerifier,
            purchaseConsumer,
            purchasedProductsManager,
            RetryHandler(Executors.newScheduledThreadPool(1)),
            isDebug,
            productsDetailsManger,subscriptionCache
        )

        // Start the billing on a background thread
        val billingStarter: Runnable = GoogleBillingStarter(billingManager, applicationContext)
        // The start runs on a new plain thread launched before returning, so the caller gets the
        // GoogleBilling instance without waiting for that start to finish.
        val starterThread = Thread(billingStarter)
        starterThread.start()
        return billingManager
    }

    private fun createAmazonBillingManager(billingManagerSettings: BillingManagerSettings): IBilling {
        // A null listener or analytics object throws IllegalStateException before any store object
        // is made.
        val billingListener = billingManagerSettings.billingListener
            ?: throw IllegalStateException("BillingListener required.")
        val billingAnalytics = billingManagerSettings.billingAnalytics
            ?: throw IllegalStateException("AnalyticsManager required.")
        return AmazonBilling(
            billingManagerSettings.context,
            billingManagerSettings.products, (billingAnalytics),
            billingListener
        )
    }

    private fun createXiaomiBillingManager(billingManagerSettings: BillingManagerSettings): IBilling {
        // Missing or wrong-typed product lists become empty lists.
        val xiaomiConsumables: List<ProductInfo> =
            billingManagerSettings.getProperty("xiaomiConsumables") as? List<ProductInfo>
                ?: emptyList()
        val xiaomiNonConsumables: List<ProductInfo> =
            billingManagerSettings.getProperty("xiaomiNonConsumables") as? List<ProductInfo>
                ?: emptyList()
        // Unlike the product lists, appId is read with a hard cast, which throws if withXiaomi was
        // never called.
        val appId = billingManagerSettings.getProperty("appId") as String
        // This works because build() replaces the settings listener with a
        // BroadcastBillingListener before calling the factory. Reaching this point with any other
        // listener type throws ClassCastException.
        val s2sVerifier = billingManagerSettings.billingListener as BroadcastBillingListener
        return XiaomiBilling(
            MiPlatformIntegration(),
            xiaomiConsumables,
            xiaomiNonConsumables,
            billingManagerSettings.billingAnalytics,
            s2sVerifier,
            billingManagerSettings.isDebug,
            billingManagerSettings.context,
            billingManagerSettings.publicKey ?: "",
            appId
        )
    }

    private fun createSamsungBillingManager(billingManagerSettings: BillingManagerSettings): IBilling {
        // These are the same null checks as in the Amazon path; the Samsung path passes no product
        // list.
        val billingListener = billingManagerSettings.billingListener
            ?: throw IllegalStateException("BillingListener required.")
        val billingAnalytics = billingManagerSettings.billingAnalytics
            ?: throw IllegalStateException("AnalyticsManager required.")
        return SamsungBilling(
            billingManagerSettings.context,
            (billingAnalytics),
            billingListener
        )
    }
}
