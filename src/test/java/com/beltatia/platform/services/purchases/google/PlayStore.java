/*
 * Robolectric's shadow mechanism puts this store in place of the real billing client.
 * ShadowBuilder intercepts BillingClient.Builder, keeps the listener given to setListener, and its
 * build() returns a new PlayStore that it also stores in the static current field so a test can
 * reach it. Every async method calls its listener synchronously on the caller's thread, so answers
 * arrive before the call returns. Library value objects are made from JSON through their String
 * constructors by make, and purchases through the public JSON-and-signature constructor. Methods
 * outside purchase, query and acknowledge throw UnsupportedOperationException.
 */
package com.beltatia.platform.services.purchases.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Play Store that takes payment, for the tests alone: the Builder shadow below hands the program this client instead of
 * Play Billing's, which here finds no Play Store. It sells the products in {@link #catalogue}, answers with the player's
 * {@link #owned} purchases and country, and {@link #pay} completes a billing flow as a paid purchase.
 */
public final class PlayStore extends BillingClient {
    /** The client that the program built last. */
    public static PlayStore current;

    /**
     * Maps product id to type, "inapp" or "subs". A product is sold only when the type it is
     * requested with matches this entry, and LinkedHashMap keeps the insertion order.
     */
    public final Map<String, String> catalogue = new LinkedHashMap<>();
    /**
     * Purchases the player holds. queryPurchasesAsync returns those whose first product has the
     * requested type.
     */
    public final List<Purchase> owned = new ArrayList<>();
    /**
     * Purchase tokens passed to acknowledgePurchase, in call order.
     */
    public final List<String> acknowledged = new ArrayList<>();
    /**
     * Parameters of every launched billing flow, in order. No purchase results until pay or answer
     * is called.
     */
    public final List<BillingFlowParams> flows = new ArrayList<>();
    /**
     * Response code that queryPurchasesAsync reports. The matching purchases are handed over
     * whatever its value.
     */
    public int purchaseQueryAnswer = BillingResponseCode.OK;
    private final PurchasesUpdatedListener listener;
    /**
     * Set by startConnection and cleared by endConnection. isReady and getConnectionState both
     * read it.
     */
    private boolean ready;

    /**
     * Package-private: the program reaches this constructor through ShadowBuilder.build. Two
     * products are stocked from the start.
     */
    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
        catalogue.put("coins_100", "inapp");
        catalogue.put("vip_month", "subs");
    }

    /**
     * isInAndroidSdk is false because Builder belongs to the billing library, not to the Android
     * SDK that Robolectric shadows by default.
     */
    @Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
    public static class ShadowBuilder {
        @RealObject
        private BillingClient.Builder real;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            // Returns the real builder so the program's chained builder calls continue on it.
            return real;
        }

        @Implementation
        protected BillingClient build() {
            // Each build replaces current, so a test sees the client made last, together with the
            // listener captured from setListener.
            return current = new PlayStore(listener);
        }
    }

    /**
     * The debug message repeats the code; result(7) carries "code 7".
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    /**
     * The String constructor is looked up among all declared constructors and made accessible
     * before it is called. Any reflection failure is rethrown as IllegalStateException.
     */
    private static <T> T make(Class<T> type, String json) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A purchase of the product as the store reports it; state 0 is paid. */
    public static Purchase purchase(String sku, String token, int state) {
        // The JSON fields follow the token: purchase("coins_100", "t1", 0) gives order id
        // "GPA.t1", token "t1", signature "sig-t1", a fixed purchase time and acknowledged false.
        try {
            return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.garvozo.games.sports.free.tennis.clash\","
                    + "\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state
                    + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "sig-" + token);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player pays for the product in the billing flow that is open. */
    public void pay(String sku, String token) {
        // The paid purchase goes straight to the program's PurchasesUpdatedListener. Nothing
        // checks that a flow was launched first.
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(sku, token, 0)));
    }

    /** The billing flow ends with this answer and no purchase. */
    public void answer(int code) {
        // The purchase list is null, as when a flow ends with a cancel or an error code.
        listener.onPurchasesUpdated(result(code), null);
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // ready is set before the callback, so code in onBillingSetupFinished already sees isReady
        // true.
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        // The country is always "BR", matching the BRL prices in queryProductDetailsAsync.
        configListener.onBillingConfigResponse(result(BillingResponseCode.OK), make(BillingConfig.class, "{\"countryCode\":\"BR\"}"));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        // Play Billing 8.0.0 names its getters zza/zzb: the product list, and each product's id and type.
        for (Object item : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
            String id = product.zza();
            // An unknown id gives null from the catalogue, so equals is false and the product goes
            // to the unfetched list. So does "coins_100" requested as "subs".
            if (product.zzb().equals(catalogue.get(id))) {
                // In-app products get a one-time offer of 1990000 micros, which is 1.99 BRL.
                // Subscriptions get one monthly base plan with offer token "offer-" plus the id
                // and a single phase of 9990000 micros, which is 9.99 BRL, for period P1M.
                details.add(make(ProductDetails.class, "{\"productId\":\"" + id + "\",\"type\":\"" + product.zzb() + "\",\"title\":\""
                        + id + " (Tennis)\",\"name\":\"" + id + "\",\"description\":\"\"," + (product.zzb().equals("inapp")
                        ? "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"BRL\",\"formattedPrice\":\"R$ 1,99\"}}"
                        : "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-" + id + "\",\"basePlanId\":\"monthly\",\"offerTags\":[],"
                        + "\"pricingPhases\":[{\"priceAmountMicros\":9990000,\"priceCurrencyCode\":\"BRL\",\"formattedPrice\":\"R$ 9,99\","
                        + "\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}")));
            } else {
                unfetched.add(make(UnfetchedProduct.class, "{\"productId\":\"" + id + "\",\"type\":\"" + product.zzb() + "\",\"statusCode\":1}"));
            }
        }
        // The response is OK even when every requested product ends up unfetched.
        detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(details, unfetched));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> ofType = new ArrayList<>();
        for (Purchase purchase : owned) {
            // The requested type is compared with the catalogue type of the purchase's first
            // product. A purchase of an uncatalogued product gives null and is left out.
            if (params.zza().equals(catalogue.get(purchase.getProducts().get(0)))) {
                ofType.add(purchase);
            }
        }
        // Even with a failing purchaseQueryAnswer, the filtered list is still delivered.
        purchasesListener.onQueryPurchasesResponse(result(purchaseQueryAnswer), ofType);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Records the parameters and returns OK without delivering any purchase.
        flows.add(params);
        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        // The token is recorded before OK is returned, so a test can check the list right after
        // the program's callback runs.
        acknowledged.add(params.getPurchaseToken());
        ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as unsupported.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener dialogListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener dialogListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener messageListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener detailsListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener detailsListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener availabilityListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener availabilityListener) {
        throw new UnsupportedOperationException();
    }
}
