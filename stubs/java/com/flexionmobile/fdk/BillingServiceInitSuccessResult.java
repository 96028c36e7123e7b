// Stand-in for the Flexion FDK (not served by any registry): a started billing service, the items on sale and the purchases still open.
package com.flexionmobile.fdk;

import java.util.List;

public final class BillingServiceInitSuccessResult {
    private final BillingService billingService;
    private final List<Item> items;
    private final List<PurchaseResult> purchases;

    BillingServiceInitSuccessResult(BillingService billingService, List<Item> items, List<PurchaseResult> purchases) {
        this.billingService = billingService;
        this.items = items;
        this.purchases = purchases;
    }

    public BillingService getBillingService() {
        return billingService;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<PurchaseResult> getPurchases() {
        return purchases;
    }
}
