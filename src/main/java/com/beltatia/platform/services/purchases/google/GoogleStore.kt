package com.beltatia.platform.services.purchases.google

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IStore
import com.beltatia.platform.services.purchases.LocalPayloadManager
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.products.GoogleProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Manage communications with Google Play Store
 */
internal class GoogleStore(
    private val billingClient: BillingClient,
    private var skuList: Set<String>,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchasesHandler: PurchasesHandler,
    private val validator: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
    private val productsManager: GoogleProductsManager,
    private val purchaseConsumer: PurchaseConsumer,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
    private val payloadBuilder: PayloadBuilder,
    private val purchasesTelemetry: PurchasesTelemetry,
    private val localPayloadManager: LocalPayloadManager,
): IStore {

    /** Executor for queries and payment processing */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** List of all actions that should be done once the store is ready */
    private val pendingOperations: MutableMap<String, Runnable> = mutableMapOf()

    private var currencyCode: String = ""

    /** Returns the country code to be used for the current player in the current device **/
    var countryCode = ""
        private set

    init {
        startConnection {
            loadBillingConfig()
            loadInitialSetup()
        }
    }
    /**
     * Executes the runnable if the billing client is already initialized or schedules it to
     * run when it is.
     *
     * @param key The id that identifies the runnable; a pending runnable with the same id is replaced
     * @param runnable The action to execute
     */
    private fun executeWhenInitialized(key: String, runnable: Runnable) {
        if (isBillingAvailable()) {
            executor.execute(runnable)
        } else {
            // Keyed by operation name, so only the latest runnable per key survives until
            // connection; e.g. two restore requests before setup leave one pending restore.
            pendingOperations[key] = runnable
        }
    }

    /**
     * Executes the runnable when the initial set of SKUs has been loaded into this class
     */
    private fun executeWhenProductsLoaded(runnable: Runnable) {
        // If no products are cached or billing is not ready, the runnable waits for a full product
        // refresh and then runs inside its completion callback. If skuList is empty, that refresh
        // returns early and the runnable never runs.
        if (productsManager.isEmpty() || !isBillingAvailable()) {
            startProductsListUpdate {
                runnable.run()
            }
            return
        }
        // Otherwise the runnable runs right away on the caller's thread.
        runnable.run()
    }

    /**
     * Try to find the product id of the game of the current player in the platform library
     */
    private fun getGameProductId(transactionId: String = "default"): String? {
        // This is null when the builder gives no payload or the payload lacks the product id key.
        return payloadBuilder.onPayloadRequested(transactionId)?.get("__wildlife_platform_productid")
    }

    /**
     * Returns the requested product based on the SKU
     */
    private fun getProduct(sku: String): ProductInfo? {
        Logger.log(this, "Retrieving product; sku=$sku")
        return productsManager.getProductInfo(sku)
    }

    /**
     * Returns the purchase details from one purchase based on the SKU
     */
    private fun getPurchase(sku: String): GooglePurchase? {
        return purchasedProductsManager.getPurchase(sku)
    }

    /**
     * Handles a failed product details query: notifies the listener, sends telemetry and
     * retries the products list update.
     *
     * @param billingResult of the failing query
     * @param productListCopyQuantity number of products already fetched
     * @param onComplete execute this if success
     */
    private fun handleProductsListUpdateError(
        billingResult: BillingResult,
        productListCopyQuantity: Int,
        onComplete: () -> Unit
    ) {
        // The listener is told on every failed attempt, including each retry.
        purchasesListener.onProductsUpdateFailed("Google SDK failed with code ${billingResult.responseCode}")
        val description = "${billingResult.responseCode} ${billingResult.debugMessage}"
        // This is the count of products not fetched. For example, with 10 SKUs, if 3 subscriptions
        // came back and the in-app query failed, 7 are reported. A subscription failure passes 0,
        // so all 10 are reported.
        purchasesTelemetry.sendLoadProductErrorMetric(description, skuList.size - productListCopyQuantity)
        purchasesTelemetry.increaseLoadProductMetricRetries()
        // The retry shares the "requestProductsData" key, whose wait time is reset after a
        // successful connection, a successful load, and a purchase of an unknown product.
        retryHelper.retryInfinitely("requestProductsData") {
            startProductsListUpdate(onComplete)
        }
    }

    /**
     * Verifies if the service is ready to run tasks or not
     */
    private fun isBillingAvailable(): Boolean {
        return billingClient.isReady
    }

    /**
     * Launches the Google Play Billing flow
     */
    private fun launchBillingFlow(
        sku: String,
        activity: Activity,
        billingFlowParamsBuilder: BillingFlowParams.Builder
    ) {
        Logger.log(this, "Google billing launching purchase")
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())

        if (billingResult.responseCode != BillingResponseCode.OK) {
            purchasesAnalytics.onPaymentFailed(sku, billingResult.responseCode, billingResult.debugMessage)
            purchasesListener.onPurchaseError(
                PurchaseErrorResult(sku, PurchaseErrorType.FAILED, "Google SDK Failed with code ${billingResult.responseCode}")
            )
        }
    }

    /**
     * Retrieves the billing configuration details from the Google Play Billing Library.
     * This method is used to fetch and store the country code associated with the Play Store account.
     *
     * The billing configuration is retrieved asynchronously and handled by the given callback
     * upon completion.
     */
    private fun loadBillingConfig(){
        // This runs only from onConnected, after a successful setup. When billing is not ready
        // nothing is requested, and the country code keeps its value.
        if (isBillingAvailable()) {
            val params = GetBillingConfigParams
                .newBuilder()
                .build()
            billingClient.getBillingConfigAsync(params) { billingResult, billingConfig ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // A successful result without a config stores an empty country code. A failed
                    // result keeps the previous value.
                    val countryCode = billingConfig?.countryCode ?: ""
                    this.countryCode = countryCode
                    Logger.log(this, "Google Play Store country code: $countryCode")
                } else {
                    Logger.warn(this, "Failed to get billing config: ${billingResult.debugMessage}")
                }
            }
        }
    }

    /**
     * Loads the initial information needed for the plugin to work, it means updating
     * the product list and querying purchases for both lists of Products: In-App and Subs.
     *
     * This method is called automatically when the billing client is ready.
     */
    private fun loadInitialSetup() {
        startProductsListUpdate {
            // Purchases are queried only after product details load, so processing them can rely
            // on the product cache and the currency code.
            queryPurchases(false) { purchases ->
                purchasesHandler.processPurchases(purchases, isPurchaseRestore = false)
            }
        }
    }

    /**
     * Queries the user's account for purchased items of the specified product type.
     * This method is used to retrieve purchase information, which can then be processed
     * to update the app's state based on the user's purchases.
     *
     * @param isRestore Indicates whether this query is for a restore purchases request.
     * @param callBack Callback that will contain the list of actual purchases.
     */
    private fun queryPurchases(isRestore: Boolean, callBack: (List<GooglePurchase>) -> Unit) {
        executeWhenInitialized(
            "queryPurchases",
            PurchaseQuery(
                billingClient,
                purchasesAnalytics,
                callBack,
                currencyCode,
                getGameProductId(),
                retryHelper,
                purchasedProductsManager,
                isRestore,
                purchasesTelemetry
            )
        )
    }

    /**
     * Notifies that a product wasn't found
     * @param sku: product sku
     */
    private fun sendProductNotFoundEvent(sku: String) {
        purchasesAnalytics.onProductNotLoaded(sku)
        purchasesListener.onPurchaseError(
            PurchaseErrorResult(sku, PurchaseErrorType.PRODUCT_NOT_LOADED, "Product $sku not found")
        )
    }

    /**
     * Sets the currency code for the current product
     * @param code: currency code
     */
    private fun setCurrencyCode(code: String) {
        // The code is also passed to the purchase listener, so later purchase updates carry it.
        currencyCode = code
        purchaseUpdated.setCurrencyCode(code)
    }

    /**
     * Sets up the purchase details
     * @param sku: product sku
     * @param transactionId: transaction identifier
     * @param isSubscription: whether it's a subscription or not
     */
    @Throws(ProductNotAvailableException::class)
    private fun setupPurchase(sku: String, transactionId: String, isSubscription: Boolean) {

        val product = getProduct(sku)
        val gameProductId = getGameProductId(sku)
        // The store label sent to analytics is "google".
        val store = "GOOGLE".lowercase()
        purchasesAnalytics.onPurchaseStarted(sku, transactionId, store, gameProductId)
        purchasesTelemetry.preparePurchaseFlowMetric(sku)

        // The payload is saved before the product check, so it is stored even when the request
        // ends as product-not-loaded.
        localPayloadManager.savePayloadBySku(sku)

        // A missing product resets the product retry wait, reports PRODUCT_NOT_LOADED and aborts
        // the request through the exception.
        if (product == null) {
            retryHelper.resetWaitTime("requestProductsData")
            sendProductNotFoundEvent(sku)
            throw ProductNotAvailableException()
        }

        purchaseUpdated.setCurrentProduct(PurchaseRequestInfo(sku, isSubscription))
        purchaseUpdated.setGameProductId(gameProductId)
    }

    /**
     * Starts a connection with Google Play Store
     */
    private fun startConnection(onConnected: () -> Unit = {}) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.log(this@GoogleStore, "onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val resultCode = billingResult.responseCode
                Logger.log(this@GoogleStore, "onBillingSetupFinished resultCode: ${BillingResponse.Companion.getByCode(resultCode).label}")
                when (resultCode) {
                    BillingResponseCode.OK -> {
                        retryHelper.resetWaitTime("requestProductsData")
                        // Pending operations are handed to the executor before onConnected runs,
                        // so they are queued ahead of anything onConnected submits.
                        for (entry in pendingOperations.entries) {
                            executor.execute(entry.value)
                        }
                        pendingOperations.clear()
                        onConnected()
                    }
                    // Any other result code only logs, and pending operations stay queued until a
                    // later setup finishes with OK.
                    BillingResponseCode.BILLING_UNAVAILABLE -> {
                        purchasesListener.onPurchasesDisabled(billingResult.debugMessage)
                    }
                }
            }
        })
    }

    /**
     * Updates the list of products details to receive product information, including product
     * SKU, pricing, and description.
     *
     * @param onComplete Optional lambda function to be executed after the product data has been successfully retrieved.
     */

    private fun startProductsListUpdate(onComplete: () -> Unit = {}) {
        executeWhenInitialized("updateProducts", Runnable {
            // With no SKUs nothing is queried, and onComplete is never called.
            if (skuList.isEmpty()) return@Runnable
            purchasesTelemetry.prepareLoadProductMetric()
            // Subscriptions are queried first, and in-app products only after that query succeeds.
            // Both queries use the full SKU list.
            productsManager.queryProductDetails(billingClient, "subs", skuList.toList()) { result, subsDetailsList, unfetchedSubsList ->
                Logger.log(this, "onProductDetailsResponse(SUBS) resultCode: ${BillingResponse.Companion.getByCode(result.responseCode).label}")
                if (result.responseCode != BillingResponseCode.OK) {
                    handleProductsListUpdateError(result, 0, onComplete)
                    return@queryProductDetails
                }

                productsManager.queryProductDetails(billingClient, "inapp", skuList.toList()) { result, inAppDetailsList, unfetchedInAppList ->
                    Logger.log(this, "onProductDetailsResponse(INAPP) response code: ${BillingResponse.Companion.getByCode(result.responseCode).label}" )
                    if (result.responseCode == BillingResponseCode.OK) {
                        retryHelper.resetWaitTime("requestProductsData")
                        val productDetailsList = subsDetailsList.plus(inAppDetailsList)
                        // Unfetched SKUs from both queries are merged into one list, which is
                        // reported to the listener and to telemetry.
                        val unfetchedProductsList = unfetchedInAppList.plus(unfetchedSubsList).toList()

                        Logger.log(this, "Adding products, totalling ${productDetailsList.size} products")

                        if (unfetchedProductsList.isNotEmpty()) {
                            Logger.log(this, "Unfetched products: $unfetchedProductsList")
                        }

                        productsManager.addProducts(productDetailsList)
                        purchasesTelemetry.sendLoadProductSuccessMetric(unfetchedProductsList.size)
                        // The currency of the first cached product is used for every purchase.
                        // With no products it is left unchanged, and it stays empty until a first
                        // successful load.
                        getProductsList().firstOrNull()?.let {
                            setCurrencyCode(it.currencyCode)
                        }
                        purchasesListener.onProductsUpdateFinished(unfetchedProductsList)
                        onComplete()
                    } else {
                        handleProductsListUpdateError(result, subsDetailsList.size, onComplete)
                    }
                }
            }
        })
    }

    /**
     * Finish the purchase transaction for the given SKU.
     *
     * @param sku        Product identifier
     * @param isRestore  Whether the transaction comes from a restore request; restored
     *                   non-consumable purchases are not reported as succeeded.
     */
    override fun finishTransaction(sku: String, isRestore: Boolean) {
        Logger.log(this, "Finishing transaction for $sku")
        // With no recorded purchase for the SKU, nothing is consumed and nothing is reported.
        val purchaseDetails = getPurchase(sku) ?: return
        purchaseConsumer.consumeProduct(purchaseDetails) {
            // The unfinished transaction is removed before the already-processed check, so it is
            // cleared even for purchases that were handled earlier.
            unfinishedTransactionsManager.removeUnfinishedTransaction(sku)
            // A purchase already processed keeps its payload and sends no second success event.
            if (purchasesHandler.alreadyProcessedPurchases.contains(purchaseDetails.id)) return@consumeProduct

            val isConsumable = purchaseConsumer.consumableSkus.contains(sku)
            // A restored non-consumable keeps its payload and is not reported as succeeded.
            // Consumables and non-restore transactions are.
            if (!isRestore || isConsumable) {
                localPayloadManager.deletePayload(purchaseDetails.orderId, purchaseDetails.sku)
                purchasesAnalytics.onPurchaseSucceeded(sku)
            }
        }
    }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    override fun requestNewProducts(skuList: Set<String>, consumables: Set<String>) {
        // New SKUs and consumables are added to the existing sets. updateInstance replaces them
        // instead.
        this.skuList = this.skuList.plus(skuList)
        this.purchaseConsumer.consumableSkus = this.purchaseConsumer.consumableSkus.plus(consumables)
        // This reloads every product and queries purchases again, not only the newly added SKUs.
        loadInitialSetup()
    }

    override fun requestProducts() {
        startProductsListUpdate()
    }

    override fun requestPurchase(sku: String, activity: Activity, transactionId: String) {
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting purchase; sku=$sku")

            // If the product is not found, the request is terminated.
            try {
                setupPurchase(sku, transactionId, isSubscription = false)
            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            productsManager.setDetails(billingFlowParamsBuilder, sku)
            launchBillingFlow(sku, activity, billingFlowParamsBuilder)
        }
    }

    override fun requestSubscription(
        sku: String,
        activity: Activity,
        transactionId: String,
        oldSku: String?
    ) {
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting subscription; sku=$sku")

            // If the product is not found, the request is terminated.
            try {
                setupPurchase(sku, transactionId, isSubscription = true)
            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            productsManager.setDetails(billingFlowParamsBuilder, sku)
            // The token of the previous subscription is used to upgrade or downgrade it
            val oldSubscriptionPurchase = getPurchase(oldSku ?: "")?.token
            if (oldSubscriptionPurchase?.isNotEmpty() == true) {
                productsManager.setUpdateParams(billingFlowParamsBuilder, oldSubscriptionPurchase)
            }
            launchBillingFlow(sku, activity, billingFlowParamsBuilder)
        }
    }

    override fun restorePurchases() {
        executeWhenInitialized("restorePurchases", Runnable {
            purchasesAnalytics.onRestoreRequested()
            Logger.log(this, "Restoring purchases")
            // Purchases held by the validator are cleared before the restore query, so restored
            // purchases are verified again.
            validator.removeAllPurchases()
            queryPurchases(true) { purchases ->
                purchasesHandler.processPurchases(purchases, isPurchaseRestore = true)
            }
        })
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(provider)
    }

    override fun updateInstance(skuList: Set<String>, consumables : Set<String>, platformIds: Set<String>) {
        // This replaces the SKU and consumable sets instead of merging them.
        this.skuList = skuList
        this.purchaseConsumer.consumableSkus = consumables
        this.validator.setEnabledServices(platformIds)
        purchasesTelemetry.setupTelemetry()
        loadInitialSetup()
    }
}
