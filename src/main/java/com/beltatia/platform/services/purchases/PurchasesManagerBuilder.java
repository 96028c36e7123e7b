package com.beltatia.platform.services.purchases;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Each with* call writes into the PurchasesStoreSettings given to the constructor, not a copy, and
 * returns this builder for chaining.
 */
public final class PurchasesManagerBuilder {
    @NotNull private final PurchasesStoreSettings purchasesStoreSettings;
    public PurchasesManagerBuilder(@NotNull PurchasesStoreSettings purchasesStoreSettings) {

        this.purchasesStoreSettings = purchasesStoreSettings;
    }

    /**
     * Set which payment system to use.
     * @return this instance of PurchasesManagerBuilder
     */
    @NotNull
    public final PurchasesManagerBuilder withFlexion() {
        // withFlexion and withGoogle set the same store type, so the last call before build wins.
        purchasesStoreSettings.setType$platform_release(PurchasesStoreType.FLEXION);
        return this;
    }

    /**
     * Set which payment system to use.
     * @return this instance of PurchasesManagerBuilder
     */
    @NotNull
    public final PurchasesManagerBuilder withGoogle() {
        purchasesStoreSettings.setType$platform_release(PurchasesStoreType.GOOGLE);
        return this;
    }

    @NotNull
    public final PurchasesManagerBuilder withPayloadBuilder(@NotNull PayloadBuilder payloadBuilder) {
        purchasesStoreSettings.setPayloadBuilder$platform_release(payloadBuilder);
        return this;
    }

    /**
     * Pass in a set of products that the store manager will use.
     * @param products Set of IDs of products you want
     */
    @NotNull
    public final PurchasesManagerBuilder withProducts(@NotNull Set<String> products) {
        // Stored under the literal key "productsKey"; anything reading the settings must use the
        // same string.
        purchasesStoreSettings.putProperty("productsKey", products);
        return this;
    }

    /**
     * Sets which services the app has enabled.
     * @return this instance of PurchasesManagerBuilder
     */
    @NotNull
    public final PurchasesManagerBuilder withEnabledServices(@NotNull Set<String> services) {
        purchasesStoreSettings.setEnabledServices$platform_release(services);
        return this;
    }

    /**
     * Set which products are consumable.
     * @param consumables set of skuIds
     */
    @NotNull
    public final PurchasesManagerBuilder withConsumables(@NotNull Set<String> consumables) {
        // Stored under the literal key "consumablesKey"; it is separate from the product set.
        purchasesStoreSettings.putProperty("consumablesKey", consumables);
        return this;
    }

    @NotNull
    public final PurchasesManagerBuilder withCustomPlayerId(@NotNull CustomPlayerIdProvider customPlayerIdProvider) {
        // Stored under the literal key "customPlayerIdProvider"; CustomPlayerIdProvider.EMPTY
        // supplies no id.
        purchasesStoreSettings.putProperty("customPlayerIdProvider", customPlayerIdProvider);
        return this;
    }

    @NotNull
    public final PurchasesStoreManager build() {
        // Reads the settings as configured so far. Each call returns a new PurchasesStoreManager.
        IStore store = PurchasesManagerFactory.createStoreManager(purchasesStoreSettings);
        return new PurchasesStoreManager(store);
    }
}
