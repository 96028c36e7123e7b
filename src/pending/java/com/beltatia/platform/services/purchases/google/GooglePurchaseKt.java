package com.beltatia.platform.services.purchases.google;

import com.beltatia.platform.services.purchases.Purchase;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class GooglePurchaseKt {
    @NotNull
    public static final Purchase toDomain(@NotNull GooglePurchase purchase) {
        Objects.requireNonNull(purchase);
        return new Purchase(purchase.getSku(), purchase.getOrderId(), purchase.getCurrencyCode(), purchase.getPurchaseTime(),
                purchase.getReceiptType(), purchase.getSubscriptionExpireTime(), null, null, 192, null);
    }
}
