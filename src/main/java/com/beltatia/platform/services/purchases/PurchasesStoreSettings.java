/*
 * Holds the mutable configuration that PurchasesManagerFactory reads to choose and build a store.
 * Context, analytics manager and device id are fixed at construction. The listener, store type,
 * enabled services and payload builder can be replaced through setters; they start as the given
 * listener, GOOGLE, an empty set and PayloadBuilder.Companion.getEMPTY(). Other options go into an
 * untyped properties map under string keys, and the typed set getters fall back to an empty set
 * when a value is missing or is not a Set.
 */
package com.beltatia.platform.services.purchases;

import android.content.Context;

import com.beltatia.platform.services.analytics.IAnalyticsManager;

import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PurchasesStoreSettings {

    /**
     * Keys into properties. Values under CONSUMABLES_KEY and PRODUCTS_KEY are seen only if they
     * are a Set, and the value under PUBLIC_KEY must be a String.
     */
    @NotNull
    public static final String CONSUMABLES_KEY = "consumablesKey";

    @NotNull
    public static final String PRODUCTS_KEY = "productsKey";

    @NotNull
    public static final String PUBLIC_KEY = "publicKey";

    /**
     * The factory uses the value under this key only if it is a CustomPlayerIdProvider.
     */
    @NotNull
    public static final String CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider";

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private final Context context;

    @NotNull
    private final IAnalyticsManager analyticsManager;

    @NotNull
    private PurchasesListener purchasesListener;

    @NotNull
    private final String deviceId;

    /**
     * A later putProperty with the same key replaces the earlier value.
     */
    @NotNull
    private final HashMap<String, Object> properties;

    @NotNull
    private PurchasesStoreType type;

    @NotNull
    private Set<String> enabledServices;

    @NotNull
    private PayloadBuilder payloadBuilder;

    public PurchasesStoreSettings(@NotNull Context context, @NotNull IAnalyticsManager analyticsManager,
                                  @NotNull PurchasesListener purchasesListener,
                                  @NotNull String deviceId) {
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.purchasesListener = purchasesListener;
        this.deviceId = deviceId;
        this.properties = new HashMap<>();
        this.type = PurchasesStoreType.GOOGLE;
        this.enabledServices = SetsKt.emptySet();
        this.payloadBuilder = PayloadBuilder.Companion.getEMPTY();
    }

    /**
     * Holds no state and declares no members of its own.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    @NotNull
    public final IAnalyticsManager getAnalyticsManager() {
        return this.analyticsManager;
    }

    /**
     * Any non-Set value is ignored; for example, putProperty(CONSUMABLES_KEY, someList) makes this
     * return an empty set. Element types are not checked by the cast.
     */
    @NotNull
    public final Set<String> getConsumables() {
        return this.properties.get(CONSUMABLES_KEY) instanceof Set ? (Set) this.properties.get(CONSUMABLES_KEY) :
                SetsKt.emptySet();
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @NotNull
    public final String getDeviceId() {
        return this.deviceId;
    }

    @NotNull
    public final Set<String> getEnabledServices$platform_release() {
        return this.enabledServices;
    }

    @NotNull
    public final PayloadBuilder getPayloadBuilder$platform_release() {
        return this.payloadBuilder;
    }

    @NotNull
    public final Set<String> getProducts() {
        return this.properties.get(PRODUCTS_KEY) instanceof Set ? (Set) this.properties.get(PRODUCTS_KEY) :
                SetsKt.emptySet();
    }

    @Nullable
    public final Object getProperty(@NotNull String key) {
        return this.properties.get(key);
    }

    @Nullable
    public final String getPublicKey() {
        // Returns null when the key is absent. Any non-String value throws ClassCastException here
        // instead of being ignored.
        return (String) this.properties.get(PUBLIC_KEY);
    }

    @NotNull
    public final PurchasesListener getPurchasesListener() {
        return this.purchasesListener;
    }

    @NotNull
    public final PurchasesStoreType getType$platform_release() {
        return this.type;
    }

    public final void putProperty(@NotNull String key, @NotNull Object value) {
        this.properties.put(key, value);
    }

    public final void setEnabledServices$platform_release(@NotNull Set<String> set) {
        this.enabledServices = set;
    }

    public final void setPayloadBuilder$platform_release(@NotNull PayloadBuilder payloadBuilder) {
        this.payloadBuilder = payloadBuilder;
    }

    public final void setPurchasesListener(@NotNull PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public final void setType$platform_release(@NotNull PurchasesStoreType type) {
        this.type = type;
    }
}
