/*
 * Immutable result of a restore operation, holding a success flag and the list of restored
 * purchases.
 */
package com.beltatia.platform_unity.services.purchases;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RestorePurchasesArgs {
    @NotNull
    private final List<RestoredPurchase> RestoredPurchases;
    private final boolean Success;

    @NotNull
    public final List<RestoredPurchase> getRestoredPurchases() {
        return this.RestoredPurchases;
    }

    public final boolean getSuccess() {
        return this.Success;
    }

    /**
     * A null list is rejected through getClass; the list is kept as given, not copied.
     */
    public RestorePurchasesArgs(boolean Success, @NotNull List<RestoredPurchase> RestoredPurchases) {
        RestoredPurchases.getClass();
        this.Success = Success;
        this.RestoredPurchases = RestoredPurchases;
    }
}
