/*
 * Turns billing callbacks into string messages for the Unity receiver TFGBillingManagerBinding.
 * Each callback logs, flattens its argument into one string and hands the target, method name and
 * payload to the injected sender. Purchases are sent as semicolon-separated fields, product lists
 * are flattened into one string, and restore results are sent as serialized RestorePurchasesArgs.
 * The no-argument constructor uses UnityPurchasesListener$1.INSTANCE as the sender.
 */
package com.beltatia.platform_unity.services.purchases;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.purchases.Purchase;
import com.beltatia.platform.services.purchases.PurchaseErrorResult;
import com.beltatia.platform.services.purchases.PurchasesListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;
import kotlin.jvm.functions.Function3;

public final class UnityPurchasesListener implements PurchasesListener {
    /**
     * Called with target class, method name and payload; every callback sends through it.
     */
    @NotNull
    private final Function3 sendUnityEvent;
    @NotNull
    private final String targetClass = "TFGBillingManagerBinding";
    
    public UnityPurchasesListener(@NotNull
    Function3 sendUnityEvent) {
        this.sendUnityEvent = sendUnityEvent;
    }

    public UnityPurchasesListener() {
        this(UnityPurchasesListener$1.INSTANCE);
    }

    // Serializes a purchase as "sku;orderId;subsExpirationDate;purchaseJson;signature".
    private String getPurchaseString(Purchase purchase) {
        // String concatenation turns any null field into the text null instead of failing.
        return purchase.getSku() + ";" + purchase.getOrderId() + ";" + purchase.getSubsExpirationDate() + ";"
                + purchase.getPurchaseJson() + ";" + purchase.getSignature();
    }
    
    @Override
    public void onPaymentOk(@NotNull
    Purchase purchase) {
        Logger.log(this, "OnPaymentOk");
        // Sends the same payload format as onPurchaseSuccess, under a different method name.
        sendUnityEvent.invoke(targetClass, "OnPaymentOk", getPurchaseString(purchase));
    }
    
    @Override
    public void onProductsUpdateFailed(@NotNull
    String errorReason) {
        Logger.log(this, "onProductsUpdateFailed; errorReason %s", errorReason);
        sendUnityEvent.invoke(targetClass, "onProductsUpdateFailed", errorReason);
    }
    
    @Override
    public void onProductsUpdateFinished(@NotNull
    List<String> productList) {
        Logger.log(this, "onProductsUpdateFinished");
        String products = String.join("|", productList);
        sendUnityEvent.invoke(targetClass, "onProductsUpdateFinished", products);
    }
    
    @Override
    public void onPurchaseError(@NotNull
    PurchaseErrorResult errorResult) {
        Logger.log(this, "onPurchaseError  " + errorResult.getType());
        // name() gives the enum constant's name, and the payload is that name and the message
        // joined by one semicolon.
        String errorType = errorResult.getType().name();
        String errorMessage = errorResult.getErrorMessage();
        sendUnityEvent.invoke(targetClass, "onPurchaseError", errorType + ";" + errorMessage);
    }
    
    @Override
    public void onPurchaseSuccess(@NotNull
    Purchase purchase) {
        Logger.log(this, "onPurchaseSuccess");
        sendUnityEvent.invoke(targetClass, "onPurchaseSuccess", getPurchaseString(purchase));
    }
    
    @Override
    public void onPurchasesDisabled(@NotNull
    String errorReason) {
        Logger.log(this, "onPurchasesDisabled; errorReason %s", errorReason);
        sendUnityEvent.invoke(targetClass, "onPurchasesDisabled", errorReason);
    }
    
    @Override
    public void onPurchasesRestoreFinished(boolean success, @NotNull
    List<Purchase> purchasesList) {
        Logger.log(this, "onPurchasesRestoreFinished; success=%b", success);
        List<RestoredPurchase> restoredPurchases = new ArrayList<>();
        // Only sku, order id and expiration date are kept, so restored purchases carry no purchase
        // JSON or signature.
        for (Purchase purchase : purchasesList) {
            restoredPurchases.add(new RestoredPurchase(purchase.getSku(), purchase.getOrderId(), purchase.getSubsExpirationDate()));
        }
        // The success flag is sent even when the list is empty, so Unity can tell a failed restore
        // from one that found nothing.
        RestorePurchasesArgs args = new RestorePurchasesArgs(success, restoredPurchases);
        String json = new Gson().toJson(args);
        sendUnityEvent.invoke(targetClass, "onPurchasesRestoreFinished", json);
    }
}
