/*
 * Keeps the current purchases in a read-only set that is replaced, not modified, on every add,
 * remove or clear, and looks purchases up by SKU.
 */
package com.beltatia.platform.services.purchases.google;

import com.eldatec.libs.core.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

public final class PurchasedProductsManager {

    /**
     * SetsKt.plus and minus build new sets, so adding an equal purchase leaves the contents
     * unchanged and lists returned earlier keep the old contents.
     */
    private Set<GooglePurchase> purchasedProducts = SetsKt.emptySet();

    public final void addPurchase(@NotNull GooglePurchase purchase) {
        Objects.requireNonNull(purchase);
        purchasedProducts = SetsKt.plus(purchasedProducts, purchase);
    }

    public final void removePurchase(@NotNull GooglePurchase purchase) {
        Objects.requireNonNull(purchase);
        purchasedProducts = SetsKt.minus(purchasedProducts, purchase);
    }

    public final void clearPurchases() {
        purchasedProducts = SetsKt.emptySet();
    }

    @Nullable
    public final GooglePurchase getPurchase(@NotNull String purchaseId) {
        Objects.requireNonNull(purchaseId);
        Logger.log(this, "Getting purchase with id: " + purchaseId);

        Iterator<GooglePurchase> iterator = purchasedProducts.iterator();
        GooglePurchase next = null;

        do {
            if (!iterator.hasNext()) {
                return null;
            }

            next = iterator.next();
        } while (!Intrinsics.areEqual(((GooglePurchase) next).getSku(), purchaseId));

        return next;
    }

    @NotNull
    public final List<GooglePurchase> getPurchasedProducts() {
        // Returns a copy, so callers cannot change the stored set through it.
        return CollectionsKt.toList(purchasedProducts);
    }
}
