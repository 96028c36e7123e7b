/*
 * Turns purchase and restore lifecycle callbacks into analytics events sent through
 * IAnalyticsManager. Buy flows are kept per sku in buyFlowData, which is written as JSON to
 * SharedPreferences after changes and reloaded by the constructor, so records outlive the process.
 * Each buy callback looks up the sku's record, flattens it with toMap or falls back to an empty
 * map, may merge in error or consume-retry fields, and sends one event. setupBuyData creates
 * records, and purchase success or a non-pending failure clears them. Restore callbacks share one
 * in-memory restoreFlowData that onRestoreRequested replaces.
 */
package com.beltatia.platform.services.purchases.analytics;

import android.content.SharedPreferences;

import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductsRetriever;
import com.beltatia.platform.services.purchases.Purchase;
import com.beltatia.platform.services.purchases.PurchaseErrorType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.gson.Gson;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import com.google.gson.reflect.TypeToken;

public final class PurchasesAnalytics {
    /**
     * Preference key under which the sku-to-record map is stored; reads under a different key
     * would start from an empty map.
     */
    @Deprecated
    @NotNull
    public static final String BUY_FLOW_DATA_KEY = "PURCHASES_SDK_BUY_FLOW_DATA_KEY";
    @NotNull
    private static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    @Deprecated
    @NotNull
    public static final String END_PREFIX = "FlowEnd_";
    /**
     * Event names join EVENT_PREFIX, a stage prefix and the event, e.g. "purchases:" + "FlowEnd_"
     * + "PurchaseFailed"; the methods below use the joined literals directly.
     */
    @Deprecated
    @NotNull
    public static final String EVENT_PREFIX = "purchases:";
    @Deprecated
    @NotNull
    public static final String POS_VALIDATION_PREFIX = "PostValidation_";
    @Deprecated
    @NotNull
    public static final String PRE_VALIDATION_PREFIX = "PreValidation_";
    @Deprecated
    @NotNull
    public static final String SERVER_RESPONSE_PREFIX = "ServiceResponse_";
    @Deprecated
    @NotNull
    public static final String START_PREFIX = "FlowStart_";
    @Deprecated
    @NotNull
    public static final String STATUS_PREFIX = "PostValidationStatus_";
    @NotNull
    private final IAnalyticsManager analyticsManager;
    /**
     * Keyed by sku. An entry whose value is null counts as absent for every lookup here, because
     * removal stores null instead of deleting the key.
     */
    @NotNull
    private Map<String, BuyFlowAnalyticsData> buyFlowData;
    @NotNull
    private final Gson gson;
    /**
     * Must be set through setProductsRetriever before setupBuyData creates a record, because
     * setupBuyData dereferences it without a null check.
     */
    public ProductsRetriever productsRetriever;
    /**
     * Only one restore flow exists at a time. It is replaced by onRestoreRequested or
     * switchToAlreadyOwnedFlow and is never persisted.
     */
    @NotNull
    private RestoreFlowAnalyticsData restoreFlowData;
    @NotNull
    private final SharedPreferences sharedPreferences;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public PurchasesAnalytics(@NotNull SharedPreferences sharedPreferences, @NotNull IAnalyticsManager analyticsManager, @NotNull Gson gson) {
        this.sharedPreferences = sharedPreferences;
        this.analyticsManager = analyticsManager;
        this.gson = gson;
        // Placeholder so the field is non-null; loadBuyFlowData below replaces it.
        this.buyFlowData = new LinkedHashMap<>();
        this.restoreFlowData = new RestoreFlowAnalyticsData((String) null, (String) null, 3, (DefaultConstructorMarker) null);
        // Runs last because it reads sharedPreferences and gson, which are assigned above.
        loadBuyFlowData();
    }

    private final Map<String, String> getDataWithConsumeRetryCount(Map<String, String> map, int consumeRetryCount) {
        // plus keeps the right-hand map's entries on key clashes, so flow data would win over
        // consumeRetryCount, and the result lists consumeRetryCount first. Example: a retry count
        // of 3 adds "consumeRetryCount" -> "3".
        return MapsKt.plus(Collections.singletonMap("consumeRetryCount", String.valueOf(consumeRetryCount)), map);
    }

    private final Map<String, String> getDataWithError(Map<String, String> map, int errorCode, String errorReason) {
        // Same merge order as above: errorCode and errorReason come first, then the flow fields.
        // An errorCode of 7 is sent as "7".
        return MapsKt.plus(MapsKt.mapOf(new Pair("errorCode", String.valueOf(errorCode)), new Pair("errorReason", errorReason)), map);
    }

    private final void loadBuyFlowData() {
        try {
            // Gson can return null here, for example when no JSON is stored; the check below then
            // substitutes an empty map.
            Map<String, BuyFlowAnalyticsData> map = (Map) this.gson.fromJson(this.sharedPreferences.getString(BUY_FLOW_DATA_KEY, ""), new TypeToken<Map<String, ? extends BuyFlowAnalyticsData>>() {
            }.getType());
            if (map == null) {
                map = new LinkedHashMap<>();
            }
            this.buyFlowData = map;
        } catch (Exception e) {
            // Stored data could not be read: start over with an empty map.
            this.buyFlowData = new LinkedHashMap<>();
            // Overwrites the unreadable stored value with an empty JSON object, so later loads
            // start clean.
            saveBuyFlowData();
        }
    }

    /**
     * Stores null rather than removing the key. get then returns null, so setupBuyData builds a
     * fresh record with a new flow id. Saves only when a record existed.
     */
    private final void removeBuyFlowDataSKU(String sku) {
        if (this.buyFlowData.get(sku) != null) {
            this.buyFlowData.put(sku, null);
            saveBuyFlowData();
        }
    }

    private final void saveBuyFlowData() {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        // toMap copies the map before serializing. apply updates the in-memory preferences at once
        // and writes to disk asynchronously, without reporting failure.
        edit.putString(BUY_FLOW_DATA_KEY, this.gson.toJson(MapsKt.toMap(this.buyFlowData)));
        edit.apply();
    }

    @NotNull
    public final ProductsRetriever getProductsRetriever() {
        // Returns the field as is; it stays null until setProductsRetriever is called.
        return this.productsRetriever;
    }

    @NotNull
    public final SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }

    public final void onConsumeFailed(@NotNull String sku, int errorCode, @NotNull String errorReason, int consumeRetryCount) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        // With no record for the sku, the event still goes out, carrying only the error and retry
        // fields.
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        // Merge order gives consumeRetryCount, then errorCode and errorReason, then the flow
        // fields.
        analyticsManager.sendEvent("purchases:PostValidationStatus_ConsumeFailed", getDataWithConsumeRetryCount(getDataWithError(map, errorCode, errorReason), consumeRetryCount));
    }

    public final void onConsumeRequested(@NotNull String sku, @NotNull String store, @Nullable String gameProductId) {
        // Creates a record with location "late consume" only when none exists for the sku; an
        // existing flow keeps its original location and id.
        setupBuyData(sku, "late consume", store, gameProductId);
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:PostValidation_ConsumeRequested", map);
    }

    public final void onConsumeSucceeded(@NotNull String sku, int consumeRetryCount) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:PostValidationStatus_ConsumeSucceeded", getDataWithConsumeRetryCount(map, consumeRetryCount));
    }

    public final void onFailedToValidate(@NotNull Purchase purchase, int eventsFlowRetryCount, int errorCode, @NotNull String errorReason) {
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(purchase.getSku());
        if (buyFlowAnalyticsData != null) {
            // Refreshes the transaction details from the purchase before sending; purchase time
            // goes in as its decimal string and receipt type via toString.
            buyFlowAnalyticsData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), String.valueOf(purchase.getPurchaseTime()), purchase.getReceiptType().toString(), eventsFlowRetryCount);
        }
        // Saves even when no record exists, which rewrites the unchanged map.
        saveBuyFlowData();
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData2 = this.buyFlowData.get(purchase.getSku());
        Map map = buyFlowAnalyticsData2 != null ? buyFlowAnalyticsData2.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:ServiceResponse_FailedToValidate", getDataWithError(map, errorCode, errorReason));
    }

    public final void onPaymentFailed(@NotNull String sku, int errorCode, @NotNull String errorReason) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:PreValidation_PaymentFailed", getDataWithError(map, errorCode, errorReason));
    }

    public final void onPaymentSucceeded(@NotNull String sku, @NotNull String orderId, long purchaseTime, @NotNull String store, @Nullable String gameProductId) {
        // "pending purchase" becomes the location only when a payment arrives for a sku with no
        // started flow.
        setupBuyData(sku, "pending purchase", store, gameProductId);
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        if (buyFlowAnalyticsData != null) {
            buyFlowAnalyticsData.setTransactionId(orderId);
        }
        BuyFlowAnalyticsData buyFlowAnalyticsData2 = this.buyFlowData.get(sku);
        if (buyFlowAnalyticsData2 != null) {
            buyFlowAnalyticsData2.setTransactionDate(String.valueOf(purchaseTime));
        }
        // Persisted before the event so the order id and time survive if the process stops before
        // validation.
        saveBuyFlowData();
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData3 = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData3 != null ? buyFlowAnalyticsData3.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:PreValidation_PaymentSucceeded", map);
    }

    public final void onProductNotLoaded(@NotNull String sku) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        // Sent with an empty map unless an earlier callback created a record for this sku.
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:PreValidation_ProductNotLoaded", map);
    }

    public final void onPurchaseCanceled(@NotNull String sku) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:PreValidation_PurchaseCancelled", map);
    }

    public final void onPurchaseFailed(@NotNull String sku, int errorCode, @NotNull String errorReason) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        // The event is sent before the record is cleared, so it still carries the flow data.
        analyticsManager.sendEvent("purchases:FlowEnd_PurchaseFailed", getDataWithError(map, errorCode, errorReason));
        // A pending purchase keeps its flow data until it completes.
        if (errorCode != PurchaseErrorType.PURCHASE_PENDING.getErrorCode$platform_release()) {
            removeBuyFlowDataSKU(sku);
        }
    }

    public final void onPurchaseStarted(@NotNull String sku, @NotNull String purchaseLocation, @NotNull String store, @Nullable String gameProductId) {
        // Reuses an existing record, such as a pending purchase reloaded from preferences, so
        // these arguments do not replace its location or flow id.
        setupBuyData(sku, purchaseLocation, store, gameProductId);
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:FlowStart_PurchaseStarted", map);
    }

    public final void onPurchaseSucceeded(@NotNull String sku) {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        Map map = buyFlowAnalyticsData != null ? buyFlowAnalyticsData.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:FlowEnd_PurchaseSucceeded", map);
        // Clearing after sending keeps the flow data in this final event; the next purchase of
        // this sku gets a new record and flow id.
        removeBuyFlowDataSKU(sku);
    }

    public final void onReceiptNotValidated(@NotNull Purchase purchase, int eventsFlowRetryCount, int errorCode, @NotNull String errorReason) {
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(purchase.getSku());
        if (buyFlowAnalyticsData != null) {
            buyFlowAnalyticsData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), String.valueOf(purchase.getPurchaseTime()), purchase.getReceiptType().toString(), eventsFlowRetryCount);
        }
        saveBuyFlowData();
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData2 = this.buyFlowData.get(purchase.getSku());
        Map map = buyFlowAnalyticsData2 != null ? buyFlowAnalyticsData2.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:ServiceResponse_ReceiptNotValidated", getDataWithError(map, errorCode, errorReason));
    }

    public final void onReceiptValidated(@NotNull Purchase purchase, int eventsFlowRetryCount) {
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(purchase.getSku());
        if (buyFlowAnalyticsData != null) {
            // Unlike the purchase-end callbacks, nothing is cleared here; the record stays until
            // onPurchaseSucceeded or a non-pending onPurchaseFailed.
            buyFlowAnalyticsData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), String.valueOf(purchase.getPurchaseTime()), purchase.getReceiptType().toString(), eventsFlowRetryCount);
        }
        saveBuyFlowData();
        IAnalyticsManager analyticsManager = this.analyticsManager;
        BuyFlowAnalyticsData buyFlowAnalyticsData2 = this.buyFlowData.get(purchase.getSku());
        Map map = buyFlowAnalyticsData2 != null ? buyFlowAnalyticsData2.toMap() : null;
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        analyticsManager.sendEvent("purchases:ServiceResponse_ReceiptValidated", map);
    }

    public final void onRestoreFailed(int errorCode, @NotNull String errorReason) {
        // Uses whatever restoreFlowData currently holds: the fresh one from onRestoreRequested or
        // one derived from a buy flow.
        this.analyticsManager.sendEvent("purchases:FlowEnd_RestoreFailed", getDataWithError(this.restoreFlowData.toMap(), errorCode, errorReason));
    }

    public final void onRestoreFailedToValidate(@NotNull Purchase purchase, int eventsFlowRetryCount, boolean restoreFlag, int errorCode, @NotNull String errorReason) {
        // Passes purchase time and receipt type unconverted, unlike the buy path, which turns them
        // into strings; the restore record is updated in place and not saved.
        this.restoreFlowData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getReceiptType(), eventsFlowRetryCount, restoreFlag);
        this.analyticsManager.sendEvent("purchases:ServiceResponse_RestoreFailedToValidate", getDataWithError(this.restoreFlowData.toMap(), errorCode, errorReason));
    }

    public final void onRestoreReceiptNotValidated(@NotNull Purchase purchase, int eventsFlowRetryCount, boolean restoreFlag, int errorCode, @NotNull String errorReason) {
        this.restoreFlowData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getReceiptType(), eventsFlowRetryCount, restoreFlag);
        this.analyticsManager.sendEvent("purchases:ServiceResponse_RestoreReceiptNotValidated", getDataWithError(this.restoreFlowData.toMap(), errorCode, errorReason));
    }

    public final void onRestoreReceiptValidated(@NotNull Purchase purchase, int eventsFlowRetryCount, boolean restoreFlag) {
        this.restoreFlowData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getReceiptType(), eventsFlowRetryCount, restoreFlag);
        this.analyticsManager.sendEvent("purchases:ServiceResponse_RestoreReceiptValidated", this.restoreFlowData.toMap());
    }

    public final void onRestoreRequested() {
        // Discards any earlier restore record, including one set by switchToAlreadyOwnedFlow.
        // Calling this after that switch therefore loses the buy flow's id.
        RestoreFlowAnalyticsData restoreFlowAnalyticsData = new RestoreFlowAnalyticsData((String) null, (String) null, 3, (DefaultConstructorMarker) null);
        this.restoreFlowData = restoreFlowAnalyticsData;
        this.analyticsManager.sendEvent("purchases:FlowStart_RestoreRequested", restoreFlowAnalyticsData.toMap());
    }

    public final void onRestoreSucceeded(@NotNull Purchase purchase, int eventsFlowRetryCount, boolean restoreFlag) {
        this.restoreFlowData.setData(purchase.getSku(), purchase.getCurrencyCode(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getReceiptType(), eventsFlowRetryCount, restoreFlag);
        this.analyticsManager.sendEvent("purchases:FlowEnd_RestoreSucceeded", this.restoreFlowData.toMap());
    }

    public final void setProductsRetriever(@NotNull ProductsRetriever productsRetriever) {
        this.productsRetriever = productsRetriever;
    }

    public final void setupBuyData(@NotNull String sku, @NotNull String purchaseLocation, @NotNull String store, @Nullable String gameProductId) {
        if (this.buyFlowData.get(sku) == null) {
            // Looked up only for a new record; missing product info or a missing field falls back
            // to "Unknown".
            ProductInfo productInfo = getProductsRetriever().getProductInfo(sku);
            String currencyCode = productInfo != null ? productInfo.getCurrencyCode() : null;
            if (currencyCode == null) {
                currencyCode = "Unknown";
            }
            String price = productInfo != null ? productInfo.getPrice() : null;
            if (price == null) {
                price = "Unknown";
            }
            // Mask 960 nulls the four transaction fields and leaves gameProductId as given.
            this.buyFlowData.put(sku, new BuyFlowAnalyticsData(sku, purchaseLocation, currencyCode, price, store, gameProductId, (String) null, (String) null, (String) null, (Integer) null, 960, (DefaultConstructorMarker) null));
        }
        // Saves on every call, even when the record already existed and nothing changed.
        saveBuyFlowData();
    }

    public final void switchToAlreadyOwnedFlow(@NotNull String sku) {
        BuyFlowAnalyticsData buyFlowAnalyticsData = this.buyFlowData.get(sku);
        if (buyFlowAnalyticsData != null) {
            // The restore record takes this buy flow's id and purchase location, so later restore
            // events carry the buy flow's id; without a record, the current restore data stays.
            this.restoreFlowData = buyFlowAnalyticsData.toRestoreData();
        }
    }
}
