// Stand-in for the Flexion FDK (not served by any registry): a paid purchase. This stand-in takes no payment, so it makes none.
package com.flexionmobile.fdk;

import java.util.Date;

public final class Purchase {
    private final String orderId;
    private final Item item;
    private final Date purchaseTime;
    private final String purchaseJson;
    private final String signature;

    public Purchase(String orderId, Item item, Date purchaseTime, String purchaseJson, String signature) {
        this.orderId = orderId;
        this.item = item;
        this.purchaseTime = purchaseTime;
        this.purchaseJson = purchaseJson;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public Item getItem() {
        return item;
    }

    public Date getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseJson() {
        return purchaseJson;
    }

    public String getSignature() {
        return signature;
    }
}
