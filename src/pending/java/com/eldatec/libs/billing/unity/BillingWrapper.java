/*
 * Static bridge between Unity script calls and one shared BillingManager. One Init variant builds
 * the manager through CreateBuilder plus a store-specific builder chain; Validate makes the first
 * successful Init win. Every other method dereferences instance, so Init must run first. Calls
 * that start store work are posted to a main-looper handler and return at once, while queries run
 * on the caller's thread. Results come back through UnityBillingListener as named events whose
 * payloads are semicolon-joined strings.
 */
package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.BillingManagerBuilder;
import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.ConsumeInfo;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.ProductType;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class BillingWrapper {
    /**
     * Null until an Init succeeds, then fixed for the process.
     */
    public static BillingManager instance;
    /**
     * Created in CreateBuilder, so it is null before any Init.
     */
    private static Handler handler;
    private static boolean debug;
    /**
     * Read by the payload builder each time a payload is requested, so SetCustomPayload works
     * before or after Init.
     */
    private static Map<String, String> customPayload;

    static UnityPlayerWrapper unityPlayerWrapper = new UnityPlayerWrapper();

    /**
     * Shared part of every Init: records the logging flag, creates the main-thread handler and
     * wires the Unity listener. Logging is only ever switched on here, never off.
     */
    private static BillingManagerBuilder CreateBuilder(Activity act, boolean needLogging) {
        debug = needLogging;
        handler = new Handler(Looper.getMainLooper());

        if (needLogging) {
            Logger.setEnabled(true);
        }

        return new BillingManagerBuilder(
                new BillingManagerSettings(
                        act,
                        AnalyticsWrapper.instance,
                        new UnityBillingListener()
                )
        )
            .withPayloadBuilder(new PayloadBuilder() {
                @Override
                public Map<String, String> onPayloadRequested() {
                    // Returns whatever map is stored at request time, null if SetCustomPayload was
                    // never called.
                    return customPayload;
                }
            })
            .withDebug(needLogging);
    }

    /**
     * Returns false and warns when a manager already exists, so repeated Init calls are ignored.
     */
    private static boolean Validate()
    {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }

        return true;
    }

    public static void Init(Activity act, String key, String[] products, String[] subscriptions, boolean needLogging) {
        if (!Validate()) return;
        Logger.log(act, "Initializing Google Billing");
        // Both arrays go straight to Arrays.asList, so they must be non-null here, unlike the
        // Xiaomi variant.
        instance = CreateBuilder(act, needLogging)
            .withGoogle(key, Arrays.asList(subscriptions))
            .withProducts(Arrays.asList(products))
            .build();
    }

    public static void InitSamsung(Activity act, String[] products, boolean needLogging) {
        if (!Validate()) return;
        Logger.log(act, "Initializing Amazon Billing");
        instance = CreateBuilder(act, needLogging)
                .withSamsung()
                .withProducts(Arrays.asList(products))
                .build();
    }

    public static void InitAmazon(Activity act, String[] products, String[] subscriptions, boolean needLogging) {
        if (!Validate()) return;
        Logger.log(act, "Initializing Amazon Billing");
        // Only the product list reaches the builder.
        instance = CreateBuilder(act, needLogging)
            .withAmazon()
            .withProducts(Arrays.asList(products))
            .build();
    }

    public static void InitWithXiaomi(Activity act, String appId, String appKey, String[] products, String[] subscriptions, boolean needLogging) {
        if (!Validate()) return;
        Logger.log(act, "Initializing Xiaomi Billing");

        // A malformed entry throws before build, leaving instance null so a later Init can still
        // run.
        ProductInfo[] xProducts = DecodeProductsArray(products);
        ProductInfo[] xSubscriptions = DecodeProductsArray(subscriptions);

        instance = CreateBuilder(act, needLogging)
            .withXiaomi(appId, appKey, Arrays.asList(xProducts), Arrays.asList(xSubscriptions))
            .build();
    }

    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    public static boolean IsOnFreeTrial() {
        return instance.isOnFreeTrial();
    }

    public static void SetCustomPayload(final Map<String, String> customPayload) {
        BillingWrapper.customPayload = customPayload;
    }

    public static void SetCustomPlayerId(final String customPlayerId) {
        // The provider returns the captured string on every request.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        });
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    public static void BuyProduct(final Activity activity, final String productId, final String placement, final Map<String, String> params) {
        // Posted to the main thread; the outcome arrives later as onPurchaseFinished.
        handler.post(new Runnable() {
            public void run() {
                instance.requestPurchase(productId, activity, placement, params);
            }
        });
    }

    public static void BuySubscription(
        final Activity activity,
        final String productId,
        final String placement,
        final Map<String, String> params,
        final String[] fromSubIds
    ) {
        Log.d("Unity wrapper", "Calling buy subscription");

        handler.post(new Runnable() {
            public void run() {
                // fromSubIds is null when called through the four-argument overload.
                instance.requestSubscription(productId, activity, placement, params, fromSubIds);
            }
        });
    }

    public static void BuySubscription(
        final Activity activity,
        final String productId,
        final String placement,
        final Map<String, String> params
    ) {
        BuySubscription(activity, productId, placement, params, null);
    }

    public static void Consume(final String productId) {
        handler.post(new Runnable() {
            public void run() {
                // Completion is reported through onConsumeFinished.
                instance.consumeProduct(productId);
            }
        });
    }

    public static String GetProduct(String productId) {
        ProductInfo product = instance.getProduct(productId);

        if (product == null) {
            // Null when the manager has no entry for this id.
            return null;
        }

        return product.toBuilderString();
    }

    /**
     * Joins each product's string with '|', e.g. products A and B give "A-string|B-string" and an
     * empty list gives "". Each entry is looked up again by SKU through GetProduct.
     */
    public static String GetProductsList() {
        StringBuilder builder = new StringBuilder();

        for (Iterator<ProductInfo> iterator = instance.getProductsList().iterator(); iterator.hasNext(); ) {
            builder.append(GetProduct(iterator.next().getSku()));

            // Separator only between items, so there is no trailing '|'.
            if (iterator.hasNext()) {
                builder.append('|');
            }
        }

        return builder.toString();
    }

    public static String GetPurchase(String productId) {
        PurchaseInfo purchase = instance.getPurchase(productId);

        if (purchase == null) {
            // Null when no purchase is recorded for the id.
            return null;
        }

        return toWrapperString(purchase);
    }

    public static void UpdateProducts() {
        handler.post(new Runnable() {
            public void run() {
                // Completion is reported through onProductsUpdateFinished.
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        handler.post(new Runnable() {
            public void run() {
                // Completion is reported through onPurchasesUpdateFinished.
                instance.updatePurchasesList();
            }
        });
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    public static void logOnMiCenter() { instance.logOnMiCenter(); }

    // Expected format: "<type>;<sku>;<title>..."
    private static ProductInfo DecodeProductString(String str) {
        // String.split drops trailing empty strings, so "inapp;coins;" yields two parts and throws
        // below.
        String[] parts = str.split(";");

        if (parts.length < 3) {
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }

        // For "inapp;coins_100;Coins": "coins_100" and "Coins" fill the first two arguments,
        // "inapp" the fourth. The price is 0 and the type is IN_APP for every decoded entry,
        // subscriptions included. Parts after the third are ignored.
        return new ProductInfo(parts[1], parts[2], 0L, parts[0], "", ProductType.IN_APP);
    }

    private static ProductInfo[] DecodeProductsArray(String[] arr) {
        if (arr == null) {
            // A null array becomes an empty list for the builder.
            return new ProductInfo[0];
        }

        ProductInfo[] products = new ProductInfo[arr.length];

        for (int i = 0; i < arr.length; i++) {
            products[i] = DecodeProductString(arr[i]);
        }

        return products;
    }

    private static String toWrapperString(PurchaseInfo purchaseInfo) {
        // Seven fields in fixed order: sku, orderId, token, isSubscription, expireTime, isRestore,
        // errorCode. Booleans render as "true" or "false".
        return purchaseInfo.getSku() + ';' +
            purchaseInfo.getOrderId() + ';' +
            purchaseInfo.getToken() + ';' +
            purchaseInfo.isSubscription() + ';' +
            purchaseInfo.getSubscriptionExpireTime() + ';' +
            purchaseInfo.isRestore() + ';' +
            purchaseInfo.getErrorCode();
    }

    /**
     * Each callback logs and forwards an event name plus a string payload to Unity; onException
     * only logs.
     */
    static class UnityBillingListener implements BillingListener {

        @Override
        public void onBillingStarted(boolean isSuccessful) {
            Logger.log(this, "onBillingStarted; success=%b", isSuccessful);
            unityPlayerWrapper.sendUnityEvent("onBillingStarted", Boolean.toString(isSuccessful));
        }

        @Override
        public void onProductsUpdateFinished(boolean wasError) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", wasError);
            // The flag is sent as the text "true" or "false".
            unityPlayerWrapper.sendUnityEvent("onProductsUpdateFinished", Boolean.toString(wasError));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean wasError) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", wasError);
            unityPlayerWrapper.sendUnityEvent("onPurchasesUpdateFinished", Boolean.toString(wasError));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);

            StringBuilder builderPurchase = new StringBuilder();
            // Appends the result enum name as an eighth field after the seven purchase fields.
            builderPurchase.append(toWrapperString(purchaseInfo)).append(';').append(result.name());

            unityPlayerWrapper.sendUnityEvent("onPurchaseFinished", builderPurchase.toString());
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean wasError) {
            Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b",
                    consumeInfo.getProductId(),
                    consumeInfo.getOrderId(),
                    wasError);

            String productId = consumeInfo.getProductId();
            String orderId = consumeInfo.getOrderId();
            // Payload is productId;orderId;wasError.
            unityPlayerWrapper.sendUnityEvent("onConsumeFinished", productId + ';' + orderId + ';' + wasError);
        }

        @Override
        public void onCancelProduct(String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);
            unityPlayerWrapper.sendUnityEvent("onCancelProduct", productId);
        }

        @Override
        public void onRefundProduct(String productId) {
            Logger.log(this, "onRefundProduct; productId=%s", productId);
            unityPlayerWrapper.sendUnityEvent("onRefundProduct", productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            // Sends the same seven-field purchase string used by GetPurchase.
            unityPlayerWrapper.sendUnityEvent("onSubscriptionExpirationUpdated", toWrapperString(purchaseInfo));
        }

        @Override
        public void onException(Exception exception) {
            // Not forwarded to Unity, so script code never sees these exceptions.
            Logger.warn(this, "onException", exception);
        }

        public static final String TARGET_CLASS = "TFGBillingManagerBinding";
    }
}
