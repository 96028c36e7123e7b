/*
 * Holds the analytics fields of one buy flow and flattens them into a string map for event
 * payloads. The constructor stamps a random flow id, so every event built from one instance
 * carries the same purchasesFlowId. setData and the single setters fill in transaction details as
 * the flow advances. toMap adds each optional field only once it is non-null. toRestoreData hands
 * the flow id and purchase location on to a restore-flow record.
 */
package com.beltatia.platform.services.purchases.analytics;

import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class BuyFlowAnalyticsData {
    /**
     * When null, toMap reports sku as productId and leaves out the gameProductId key.
     */
    @Nullable
    private final String gameProductId;
    @NotNull
    private final String price;
    @NotNull
    private final String purchasesFlowId;
    /**
     * Boxed so that "not yet known" (null) can be told apart from zero; toMap sends it as decimal
     * text.
     */
    @Nullable
    private Integer eventsFlowRetryCount;
    @NotNull
    private String localCurrency;
    @NotNull
    private String purchaseLocation;
    @Nullable
    private String receiptType;
    @NotNull
    private String sku;
    @NotNull
    private final String store;
    @Nullable
    private String transactionDate;
    @Nullable
    private String transactionId;

    // Each set bit in the mask replaces the matching optional argument with null.
    public BuyFlowAnalyticsData(String sku, String purchaseLocation, String localCurrency, String price, String store, String gameProductId, String transactionId, String transactionDate, String receiptType, Integer eventsFlowRetryCount, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Worked example: mask 960 is 64+128+256+512, so transactionId, transactionDate,
        // receiptType and eventsFlowRetryCount become null, while gameProductId (bit 32) is passed
        // through as given; the marker argument is ignored.
        this(sku, purchaseLocation, localCurrency, price, store, (mask & 32) != 0 ? null : gameProductId, (mask & 64) != 0 ? null : transactionId, (mask & 128) != 0 ? null : transactionDate, (mask & 256) != 0 ? null : receiptType, (mask & 512) != 0 ? null : eventsFlowRetryCount);
    }

    @Nullable
    public final Integer getEventsFlowRetryCount() {
        return this.eventsFlowRetryCount;
    }

    @Nullable
    public final String getReceiptType() {
        return this.receiptType;
    }

    @Nullable
    public final String getTransactionDate() {
        return this.transactionDate;
    }

    @Nullable
    public final String getTransactionId() {
        return this.transactionId;
    }

    /**
     * Overwrites sku and currency together with all four transaction fields in one step; price,
     * location, store, gameProductId and the flow id keep their constructed values. The int retry
     * count is boxed, so after this call it stays non-null until setEventsFlowRetryCount(null) is
     * called.
     */
    public final void setData(@NotNull String sku, @NotNull String localCurrency, @NotNull String transactionId, @NotNull String transactionDate, @NotNull String receiptType, int eventsFlowRetryCount) {
        this.sku = sku;
        this.localCurrency = localCurrency;
        this.transactionId = transactionId;
        this.transactionDate = transactionDate;
        this.receiptType = receiptType;
        this.eventsFlowRetryCount = Integer.valueOf(eventsFlowRetryCount);
    }

    public final void setEventsFlowRetryCount(@Nullable Integer eventsFlowRetryCount) {
        this.eventsFlowRetryCount = eventsFlowRetryCount;
    }

    public final void setReceiptType(@Nullable String receiptType) {
        this.receiptType = receiptType;
    }

    public final void setTransactionDate(@Nullable String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public final void setTransactionId(@Nullable String transactionId) {
        this.transactionId = transactionId;
    }

    @NotNull
    public final Map<String, String> toMap() {
        // Example: gameProductId null and sku "gem_pack" gives productId "gem_pack".
        String productId = this.gameProductId;
        if (productId == null) {
            productId = this.sku;
        }
        // The seven required entries are always present; mutableMapOf returns a LinkedHashMap, so
        // these keys keep this order, followed by whichever optional keys are added below.
        Map<String, String> map = MapsKt.mutableMapOf(new Pair[]{new Pair("productId", productId), new Pair("sku", this.sku), new Pair("purchaseLocation", this.purchaseLocation), new Pair("localCurrency", this.localCurrency), new Pair("price", this.price), new Pair("purchasesFlowId", this.purchasesFlowId), new Pair("store", this.store)});
        String receiptType = this.receiptType;
        if (receiptType != null) {
            map.put("receiptType", receiptType);
        }
        String transactionId = this.transactionId;
        if (transactionId != null) {
            map.put("transactionId", transactionId);
        }
        String transactionDate = this.transactionDate;
        if (transactionDate != null) {
            map.put("transactionDate", transactionDate);
        }
        String gameProductId = this.gameProductId;
        if (gameProductId != null) {
            map.put("gameProductId", gameProductId);
        }
        // A count of 2 is sent as "2"; zero is still sent, since only null is skipped.
        Integer eventsFlowRetryCount = this.eventsFlowRetryCount;
        if (eventsFlowRetryCount != null) {
            map.put("eventsFlowRetryCount", String.valueOf(eventsFlowRetryCount.intValue()));
        }
        return map;
    }

    @NotNull
    public final RestoreFlowAnalyticsData toRestoreData() {
        // Only the flow id and purchase location carry over to the restore record.
        return new RestoreFlowAnalyticsData(this.purchasesFlowId, this.purchaseLocation);
    }

    public BuyFlowAnalyticsData(@NotNull String sku, @NotNull String purchaseLocation, @NotNull String localCurrency, @NotNull String price, @NotNull String store, @Nullable String gameProductId, @Nullable String transactionId, @Nullable String transactionDate, @Nullable String receiptType, @Nullable Integer eventsFlowRetryCount) {
        this.sku = sku;
        this.purchaseLocation = purchaseLocation;
        this.localCurrency = localCurrency;
        this.price = price;
        this.store = store;
        this.gameProductId = gameProductId;
        this.transactionId = transactionId;
        this.transactionDate = transactionDate;
        this.receiptType = receiptType;
        this.eventsFlowRetryCount = eventsFlowRetryCount;
        // Each new instance gets a fresh id, so rebuilding a record for the same sku would start a
        // new flow id; callers reuse the existing entry to keep one id per flow.
        String uuid = UUID.randomUUID().toString();
        this.purchasesFlowId = uuid;
    }
}
