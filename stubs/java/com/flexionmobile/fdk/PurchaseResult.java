// Stand-in for the Flexion FDK (not served by any registry): the outcome of a purchase for one item.
package com.flexionmobile.fdk;

public final class PurchaseResult {
    private final PurchaseResultCode resultCode;
    private final ItemDefinition itemDefinition;
    private final String description;
    private final Purchase purchase;

    public PurchaseResult(PurchaseResultCode resultCode, ItemDefinition itemDefinition, String description, Purchase purchase) {
        this.resultCode = resultCode;
        this.itemDefinition = itemDefinition;
        this.description = description;
        this.purchase = purchase;
    }

    public PurchaseResultCode getResultCode() {
        return resultCode;
    }

    public ItemDefinition getItemDefinition() {
        return itemDefinition;
    }

    public String getDescription() {
        return description;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    /** Tells the store that the game has granted the item; the stand-in has nothing to close. */
    public void finishTransaction() {
    }
}
