/*
 * Connects the Flexion SDK to the IStore interface. The constructor starts application init and
 * the startup flow. When the startup flow succeeds, a billing service is created with item
 * definitions built from skuList. Its success callback loads the products, replays existing
 * purchases, reports the skus that did not load, and only then sets isInitialized. Each purchase
 * result, whether replayed or pushed later by the purchase listener, is routed by its result code
 * to a success, cancel or failure handler, and each handler updates analytics and notifies the
 * listener. Purchase requests made before initialization finishes are rejected with an error.
 */
package com.beltatia.platform.services.purchases.flexion;

import android.app.Activity;
import android.content.Context;

import com.flexionmobile.fdk.BillingService;
import com.flexionmobile.fdk.BillingServiceInitErrorResult;
import com.flexionmobile.fdk.BillingServiceInitSuccessResult;
import com.flexionmobile.fdk.FLX;
import com.flexionmobile.fdk.InitErrorResult;
import com.flexionmobile.fdk.InitStartupFlowErrorResult;
import com.flexionmobile.fdk.InitStartupFlowSuccessResult;
import com.flexionmobile.fdk.InitSuccessResult;
import com.flexionmobile.fdk.Item;
import com.flexionmobile.fdk.ItemDefinition;
import com.flexionmobile.fdk.ItemType;
import com.flexionmobile.fdk.PurchaseErrorResult;
import com.flexionmobile.fdk.PurchaseResult;
import com.flexionmobile.fdk.PurchaseResultCode;
import com.flexionmobile.fdk.PurchaseSuccessResult;
import com.flexionmobile.fdk.slho;
import com.flexionmobile.fdk.step.PurchaseDeveloperPayloadStep;
import com.flexionmobile.fdk.step.PurchaseErrorStep;
import com.flexionmobile.fdk.step.PurchaseSuccessStep;
import com.flexionmobile.fdk.step.StartStep;
import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.purchases.IStore;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.Purchase;
import com.beltatia.platform.services.purchases.PurchaseErrorType;
import com.beltatia.platform.services.purchases.PurchasesListener;
import com.beltatia.platform.services.purchases.ReceiptType;
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

public final class FlexionStore implements IStore {
    /**
     * Set only at the end of a successful billing service init. requestPurchase refuses to start
     * while it is false.
     */
    private boolean isInitialized;
    @Nullable
    private BillingService billingService;
    @NotNull
    private Set<String> skuList;
    @NotNull
    private final Context context;
    @NotNull
    private final PurchasesAnalytics purchasesAnalytics;
    @NotNull
    private final PurchasesListener purchasesListener;
    @NotNull
    private final FlexionProductsManager flexionProductsManager;
    @NotNull
    private final IFlexionChannelRetriever flexionChannelRetriever;

    @Override
    public void updateInstance(@NotNull Set<String> skuList, @NotNull Set<String> removedSkuList, @NotNull Set<String> otherSkuList) {
        this.skuList = skuList;
        // Before the billing service exists, the new set is only stored, and createBillingService
        // reads it when it runs later.
        if (this.billingService != null) {
            BillingService billingService = this.billingService;
            billingService.refreshItemDefinitions(this.getItemDefinitions());
        }

    }

    @Override
    public void requestSubscription(@NotNull String sku, @NotNull Activity activity, @NotNull String purchasesFlowId, @Nullable String offerId) {
    }

    @Override
    public void restorePurchases() {
    }

    @Override
    public void requestProducts() {
    }

    private final void onInitSuccess(InitSuccessResult result) {
        Logger.log(this, "Flexion application initialized!");
    }

    private final void onInitError(InitErrorResult result) {
        Logger.log(this, Intrinsics.stringPlus("Flexion application initialization failed: ", result != null ? result.message() : null));
    }

    private final void onStartupFlowSuccess(InitStartupFlowSuccessResult result, Activity activity) {
        Logger.log(this, "Flexion initialized successfully. Initializing Billing Service...");
        // The billing service is created only after the startup flow succeeds, using the activity
        // the constructor passed to that flow.
        this.createBillingService(activity);
    }

    private final void onBillingServiceInitSuccess(BillingServiceInitSuccessResult result) {
        // The order matters here. Products must be set before the not-loaded report, because
        // getNotLoadedSkus reads them. isInitialized is set last, so requestPurchase stays refused
        // until products and past purchases have been handled.
        this.billingService = result.getBillingService();
        FlexionProductsManager productsManager = this.flexionProductsManager;
        List<Item> items = result.getItems();
        Iterable<Item> itemsIterable = (Iterable)items;
        // The capacity is the item list's size, or 10 when the items are not a Collection.
        Collection<ProductInfo> products = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(itemsIterable, 10));
        Iterator<Item> itemsIterator = itemsIterable.iterator();

        while(itemsIterator.hasNext()) {
            Item item = itemsIterator.next();
            String id = item.getId();
            String price = item.getPrice();
            Number priceAmountMicros = item.getPriceAmountMicros();
            // This unboxes the Number into a long, so a null returned by getPriceAmountMicros
            // would throw NullPointerException here.
            long priceMicros = priceAmountMicros.longValue();
            String title = item.getTitle();
            String priceCurrencyCode = item.getPriceCurrencyCode();
            products.add(new ProductInfo(id, price, priceMicros, title, priceCurrencyCode));
        }

        productsManager.setProducts((List)products);
        Iterable<PurchaseResult> purchases = result.getPurchases();
        Iterator<PurchaseResult> purchasesIterator = purchases.iterator();

        // Existing purchases go through the same routing as live updates, so successful ones are
        // finished and reported to analytics and the listener once more.
        while(purchasesIterator.hasNext()) {
            PurchaseResult purchaseResult = purchasesIterator.next();
            this.onPurchaseResult(purchaseResult);
        }

        this.purchasesListener.onProductsUpdateFinished(this.getNotLoadedSkus());
        this.isInitialized = true;
        Logger.log(this, "Flexion Billing Service initialization success!");
    }

    private final void onBillingServiceInitError(BillingServiceInitErrorResult result) {
        Logger.log(this, Intrinsics.stringPlus("Flexion Billing Service initialization failed! ", result != null ? result.message() : null));
        PurchasesListener listener = this.purchasesListener;
        String message = null;
        if (result != null) {
            message = result.message();
        }

        // The failure is passed on as disabled purchases, using "unknown" when either the result
        // or its message is null.
        listener.onPurchasesDisabled(message == null ? "unknown" : message);
    }

    private final void onStartupFlowError(InitStartupFlowErrorResult result) {
        PurchasesListener listener = this.purchasesListener;
        String message = null;
        if (result != null) {
            message = result.message();
        }

        // After a startup failure the billing service is never created, so isInitialized stays
        // false and every later purchase request is rejected.
        listener.onPurchasesDisabled(message == null ? "unknown" : message);
        Logger.log(this, Intrinsics.stringPlus("Flexion initialized failed: ", result != null ? result.message() : null));
    }

    private final void onPurchaseInitiated(PurchaseSuccessResult result) {
        Logger.log(this, "Flexion purchase initiated!");
    }

    private final void onPurchaseRequestError(PurchaseErrorResult result, String sku) {
        PurchasesListener listener = this.purchasesListener;
        String message = result != null ? result.message() : null;

        // This handles a purchase that failed to start. It is reported as FAILED with the SDK
        // message or "unknown", and unlike the result-level failure handlers it records no
        // analytics event.
        listener.onPurchaseError(new com.beltatia.platform.services.purchases.PurchaseErrorResult(sku, PurchaseErrorType.FAILED, message == null ? "unknown" : message));
        Logger.log(this, Intrinsics.stringPlus("Flexion purchase failed to initiate! ", result != null ? result.message() : null));
    }

    private final void onBillingPurchaseUpdate(PurchaseResult result) {
        this.onPurchaseResult(result);
    }

    // Entry points invoked by the callbacks handed to the Flexion SDK.
    public static void handleBillingServiceInitError(FlexionStore store, BillingServiceInitErrorResult result) {
        store.onBillingServiceInitError(result);
    }

    public static void handleInitError(FlexionStore store, InitErrorResult result) {
        store.onInitError(result);
    }

    public static void handleStartupFlowSuccess(FlexionStore store, Activity activity, InitStartupFlowSuccessResult result) {
        store.onStartupFlowSuccess(result, activity);
    }

    public static void handlePurchaseInitiated(FlexionStore store, PurchaseSuccessResult result) {
        store.onPurchaseInitiated(result);
    }

    public static void handleBillingServiceInitSuccess(FlexionStore store, BillingServiceInitSuccessResult result) {
        store.onBillingServiceInitSuccess(result);
    }

    public static void handleStartupFlowError(FlexionStore store, InitStartupFlowErrorResult result) {
        store.onStartupFlowError(result);
    }

    public static void handlePurchaseRequestError(FlexionStore store, String sku, PurchaseErrorResult result) {
        store.onPurchaseRequestError(result, sku);
    }

    public static void handleInitSuccess(FlexionStore store, InitSuccessResult result) {
        store.onInitSuccess(result);
    }

    public static void handleBillingPurchaseUpdate(FlexionStore store, PurchaseResult result) {
        store.onBillingPurchaseUpdate(result);
    }

    @Override
    public void finishTransaction(@NotNull String productId, boolean success) {
    }


    private final void createBillingService(Activity activity) {
        // Item definitions come from skuList as it is at this moment. The purchase listener
        // registered here delivers every later purchase result to this store, and start() launches
        // the setup.
        FLX.createBillingService(activity).itemDefinitions(this.getItemDefinitions()).purchaseListener(result -> handleBillingPurchaseUpdate(this, result)).onSuccess(result -> handleBillingServiceInitSuccess(this, result)).onError(result -> handleBillingServiceInitError(this, result)).start();
    }

    private final List<ItemDefinition> getItemDefinitions() {
        // Each sku becomes one IN_APP definition in the set's iteration order, so the skus
        // {"a","b"} give two definitions.
        Iterable skus = (Iterable)this.skuList;
        Collection definitions = new ArrayList(CollectionsKt.collectionSizeOrDefault(skus, 10));

        for (Object element : skus) {
            String sku = (String) element;
            definitions.add(ItemDefinition.of(ItemType.IN_APP, sku));
        }

        return (List) definitions;
    }

    private final void onPurchaseResult(PurchaseResult result) {
        PurchaseResultCode resultCode = result.getResultCode();
        Logger.log(this, "onPurchasesUpdated resultCode: " + resultCode);
        // A null code is treated as a failure. SUCCESS and INCOMPLETE both count as success,
        // USER_CANCELLED goes to the cancel handler, and every other code, PENDING included, goes
        // to the failure handler.
        if (resultCode == null) {
            this.onPurchaseResultFailed(result);
        } else {
            switch (resultCode) {
                case SUCCESS:
                case INCOMPLETE:
                    this.onPurchaseResultSuccess(result);
                    break;
                case USER_CANCELLED:
                    this.onPurchaseResultCanceled(result);
                    break;
                default:
                    this.onPurchaseResultFailed(result);
            }
        }

    }

    private final void onPurchaseResultSuccess(PurchaseResult result) {
        Logger.log(this, "onPurchasesResult: Success");
        // The transaction is finished with the SDK before the purchase is converted and reported.
        result.finishTransaction();
        Purchase purchase = this.toDomain(result);
        this.purchasesAnalytics.onPaymentSucceeded(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), this.getStoreProvider(), null);
        this.purchasesAnalytics.onPurchaseSucceeded(purchase.getSku());
        this.purchasesListener.onPurchaseSuccess(purchase);
    }

    private final String getStoreProvider() {
        return this.flexionChannelRetriever.getStoreProvider(this.context);
    }

    private final void onPurchaseResultFailed(PurchaseResult result) {
        Logger.log(this, "onPurchasesResult: Failed");
        // PENDING results arrive here through the default branch and get PURCHASE_PENDING, while
        // every other code gets FAILED. requireNonNull throws if the item id or the description is
        // null.
        PurchaseErrorType errorType = result.getResultCode() == PurchaseResultCode.PENDING ? PurchaseErrorType.PURCHASE_PENDING : PurchaseErrorType.FAILED;
        com.beltatia.platform.services.purchases.PurchaseErrorResult errorResult = new com.beltatia.platform.services.purchases.PurchaseErrorResult(Objects.requireNonNull(result.getItemDefinition().getItemId()), errorType, Objects.requireNonNull(result.getDescription()));
        // The same error code and message are recorded as both a payment failure and a purchase
        // failure.
        this.purchasesAnalytics.onPaymentFailed(errorResult.getSku(), errorResult.getType().getErrorCode$platform_release(), errorResult.getErrorMessage());
        this.purchasesAnalytics.onPurchaseFailed(errorResult.getSku(), errorResult.getType().getErrorCode$platform_release(), errorResult.getErrorMessage());
        this.purchasesListener.onPurchaseError(errorResult);
    }

    private final void onPurchaseResultCanceled(PurchaseResult result) {
        Logger.log(this, "onPurchasesResult: Canceled");
        // The message is built from the item id, so the sku "gems_100" gives "User canceled the
        // purchase of gems_100".
        com.beltatia.platform.services.purchases.PurchaseErrorResult errorResult = new com.beltatia.platform.services.purchases.PurchaseErrorResult(Objects.requireNonNull(result.getItemDefinition().getItemId()), PurchaseErrorType.USER_CANCELED, Intrinsics.stringPlus("User canceled the purchase of ", result.getItemDefinition().getItemId()));
        // A cancel is recorded as a cancel event and also as a purchase failure that carries the
        // USER_CANCELED code.
        this.purchasesAnalytics.onPurchaseCanceled(errorResult.getSku());
        this.purchasesAnalytics.onPurchaseFailed(errorResult.getSku(), errorResult.getType().getErrorCode$platform_release(), errorResult.getErrorMessage());
        this.purchasesListener.onPurchaseError(errorResult);
    }

    private final Purchase toDomain(PurchaseResult result) {
        // The receipt is SANDBOX only when the channel name equals "test_mode" exactly, and
        // PRODUCTION for any other name.
        ReceiptType receiptType = Intrinsics.areEqual(this.getStoreProvider(), "test_mode") ? ReceiptType.SANDBOX : ReceiptType.PRODUCTION;
        // The fields are filled from the purchase result, and requireNonNull throws
        // NullPointerException if the item id, order id, currency code, purchase JSON or signature
        // is null.
        return new Purchase(Objects.requireNonNull(result.getItemDefinition().getItemId()), Objects.requireNonNull(result.getPurchase().getOrderId()), Objects.requireNonNull(result.getPurchase().getItem().getPriceCurrencyCode()), result.getPurchase().getPurchaseTime().getTime(), receiptType, 0L, Objects.requireNonNull(result.getPurchase().getPurchaseJson()), Objects.requireNonNull(result.getPurchase().getSignature()));
    }

    @Override
    @NotNull
    public List<ProductInfo> getProductsList() {
        return this.flexionProductsManager.getProducts();
    }

    // Skus that were requested but have no matching product loaded.
    private final List<String> getNotLoadedSkus() {
        List<ProductInfo> productsList = this.getProductsList();
        ArrayList<String> notLoaded = new ArrayList<>();

        // This is a nested scan, so it costs the number of skus times the number of products. For
        // example, the skus {a,b,c} with products a and c give [b].
        for (String sku : this.skuList) {
            ProductInfo found = null;
            for (ProductInfo product : productsList) {
                if (Intrinsics.areEqual(product.getSku(), sku)) {
                    found = product;
                    break;
                }
            }

            if (found == null) {
                notLoaded.add(sku);
            }
        }

        return notLoaded;
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @NotNull
    public final String getStoreUrl() throws slho {
        // Any slho thrown by the retriever goes straight to the caller.
        return this.flexionChannelRetriever.getStoreUrl(this.context);
    }

    @Override
    public void requestPurchase(@NotNull String productId, @NotNull Activity activity, @NotNull String purchasesFlowId) {
        if (!this.isInitialized) {
            Logger.log(this, "Cannot request purchase while Flexion is not fully initialized!");
            this.purchasesListener.onPurchaseError(new com.beltatia.platform.services.purchases.PurchaseErrorResult(productId, PurchaseErrorType.FAILED, "Flexion has not initialized yet."));
        } else {
            // The purchase start is recorded in analytics only when the store is initialized,
            // before the SDK is called.
            this.purchasesAnalytics.onPurchaseStarted(productId, purchasesFlowId, this.getStoreProvider(), null);
            Logger.log(this, "Requesting purchase; productId=" + productId);
            BillingService billingService = this.billingService;
            if (billingService != null) {
                // Each builder step is checked for null, and the chain stops without telling the
                // listener if any step returns null. isInitialized is only true once
                // billingService is set, so it is non-null here.
                PurchaseDeveloperPayloadStep payloadStep = billingService.purchase(ItemDefinition.of(ItemType.IN_APP, productId));
                if (payloadStep != null) {
                    PurchaseSuccessStep successStep = payloadStep.developerPayload("");
                    if (successStep != null) {
                        // This success callback only means the purchase flow has started and just
                        // logs. The purchase outcome arrives later through the purchase listener
                        // set up in createBillingService.
                        PurchaseErrorStep errorStep = successStep.onSuccess(result -> handlePurchaseInitiated(this, result));
                        if (errorStep != null) {
                            StartStep startStep = errorStep.onError(result -> handlePurchaseRequestError(this, productId, result));
                            if (startStep != null) {
                                startStep.start();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void requestNewProducts(@NotNull Set<String> newSkuList, @NotNull Set<String> otherNewSkuList) {

        // plus returns a new set that is the union of both sets, so skus already present are not
        // duplicated.
        this.skuList = SetsKt.plus(this.skuList, (Iterable)newSkuList);
        if (this.billingService != null) {
            BillingService billingService = this.billingService;
            billingService.refreshItemDefinitions(this.getItemDefinitions());
        }
    }

    public FlexionStore(@NotNull Context context, @NotNull PurchasesAnalytics purchasesAnalytics, @NotNull PurchasesListener purchasesListener, @NotNull FlexionProductsManager flexionProductsManager, @NotNull IFlexionChannelRetriever flexionChannelRetriever, @NotNull Set<String> skus) {
        this.context = context;
        this.purchasesAnalytics = purchasesAnalytics;
        this.purchasesListener = purchasesListener;
        this.flexionProductsManager = flexionProductsManager;
        this.flexionChannelRetriever = flexionChannelRetriever;
        this.skuList = skus;
        // All fields are assigned before these calls, so any callback that fires sees a fully
        // built store. Application init gets the application context, while the startup flow needs
        // the original context.
        FLX.initApplication().context(context.getApplicationContext()).onSuccess(result -> handleInitSuccess(this, result)).onError(result -> handleInitError(this, result)).start();
        // The cast requires the context passed in to be an Activity, and construction fails with
        // ClassCastException otherwise.
        Activity activity = (Activity)context;
        FLX.initStartupFlow().activity(activity).onSuccess(result -> handleStartupFlowSuccess(this, activity, result)).onError(result -> handleStartupFlowError(this, result)).start();

    }
}
