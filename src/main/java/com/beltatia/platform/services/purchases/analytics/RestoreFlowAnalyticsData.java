/*
 * Holds the fields of a restore-flow analytics event and turns them into a map of strings. The
 * constructors fix the flow id and the purchase location. setData then fills in the transaction
 * fields, turning numbers, booleans and the receipt type into strings. toMap returns all nine
 * entries once sku is set, and only the flow id before that, so setData must run before toMap to
 * get the full map.
 */
package com.beltatia.platform.services.purchases.analytics;

import com.beltatia.platform.services.purchases.ReceiptType;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class RestoreFlowAnalyticsData {
    @NotNull
    private final String purchaseLocation;
    @NotNull
    private final String purchasesFlowId;
    /**
     * The nullable fields stay null until setData runs, and toMap uses sku to tell whether that
     * has happened.
     */
    @Nullable
    private String sku;
    @Nullable
    private String localCurrency;
    @Nullable
    private String transactionId;
    @Nullable
    private String transactionDate;
    @Nullable
    private String eventsFlowRetryCount;
    @Nullable
    private String receiptType;
    @Nullable
    private String isAlreadyOwned;

    /**
     * Both values are final, so they stay fixed for the life of the object, whatever setData does
     * later.
     */
    public RestoreFlowAnalyticsData(@NotNull String purchasesFlowId, @NotNull String purchaseLocation) {
        this.purchasesFlowId = purchasesFlowId;
        this.purchaseLocation = purchaseLocation;
    }

    // Bit 0 of the mask selects a random flow id, bit 1 an empty purchase location.
    public RestoreFlowAnalyticsData(String purchasesFlowId, String purchaseLocation, int defaultsMask, DefaultConstructorMarker marker) {
        // Each bit is tested on its own: mask 1 replaces only the id and keeps the given location,
        // and mask 0 passes both arguments through unchanged.
        this((defaultsMask & 1) != 0 ? UUID.randomUUID().toString() : purchasesFlowId,
                (defaultsMask & 2) != 0 ? "" : purchaseLocation);
    }

    /**
     * All seven fields are overwritten together, so a second call keeps only the latest values.
     * For example, transactionDate 1234L becomes "1234", retry count 2 becomes "2" and
     * isAlreadyOwned true becomes "true". The receipt type text comes from ReceiptType's own
     * toString.
     */
    public final void setData(@NotNull String sku, @NotNull String localCurrency, @NotNull String transactionId, long transactionDate, @NotNull ReceiptType receiptType, int eventsFlowRetryCount, boolean isAlreadyOwned) {
        this.sku = sku;
        this.localCurrency = localCurrency;
        this.transactionId = transactionId;
        this.transactionDate = String.valueOf(transactionDate);
        this.eventsFlowRetryCount = String.valueOf(eventsFlowRetryCount);
        this.receiptType = receiptType.toString();
        this.isAlreadyOwned = String.valueOf(isAlreadyOwned);
    }

    @NotNull
    public final Map<String, String> toMap() {
        String sku = this.sku;
        // A non-null sku means setData has run, and that call also set every other nullable field.
        // The requireNonNull checks below therefore pass on this path, and they throw
        // NullPointerException if a field is somehow still null.
        if (sku != null) {
            // The array has nine slots. The two known entries go in first, and slots 2 to 8 are
            // filled in order below before mapOf builds the map from them.
            Pair[] pairs = new Pair[]{new Pair("purchasesFlowId", this.purchasesFlowId), new Pair("sku", sku), null, null, null, null, null, null, null};
            String value = this.localCurrency;
            Objects.requireNonNull(value);

            pairs[2] = new Pair("localCurrency", value);
            value = this.transactionId;
            Objects.requireNonNull(value);

            pairs[3] = new Pair("transactionId", value);
            value = this.transactionDate;
            Objects.requireNonNull(value);

            pairs[4] = new Pair("transactionDate", value);
            value = this.receiptType;
            Objects.requireNonNull(value);

            pairs[5] = new Pair("receiptType", value);
            value = this.eventsFlowRetryCount;
            Objects.requireNonNull(value);

            pairs[6] = new Pair("eventsFlowRetryCount", value);
            value = this.isAlreadyOwned;
            Objects.requireNonNull(value);

            pairs[7] = new Pair("isAlreadyOwned", value);
            pairs[8] = new Pair("purchaseLocation", this.purchaseLocation);
            Map map = MapsKt.mapOf(pairs);
            return map;
        } else {
            // Before setData runs, only the flow id is reported, in an immutable single-entry map.
            Map singleton = Collections.singletonMap("purchasesFlowId", this.purchasesFlowId);
            return singleton;
        }
    }

    public RestoreFlowAnalyticsData() {
        // Mask 3 sets both default bits, so both null arguments are ignored: the result has a
        // fresh random UUID as its flow id and an empty purchase location.
        this(null, null, 3, null);
    }
}
