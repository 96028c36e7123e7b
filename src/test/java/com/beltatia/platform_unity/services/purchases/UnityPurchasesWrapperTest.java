/*
 * Drives UnityPurchasesWrapper the way the Unity game does, against the shadowed Play Store. The
 * receipt verifier and the consume client both point at one static recording server. The game's
 * side is read from UnityPlayer.messages, and analytics event names are collected by a proxy. The
 * @Before method resets the wrapper singleton, the message list, the custom payload and the
 * platform headers, then calls initWithGoogle, which loads products asynchronously. Each test
 * therefore waits for onProductsUpdateFinished before buying, paying through PlayStore.current or
 * answering a flow. Waiting always pumps the main looper, so posted callbacks can run.
 */
package com.beltatia.platform_unity.services.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.beltatia.platform.core.PlatformNetworking;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.purchases.google.PlayStore;
import com.beltatia.platform.services.purchases.google.consumer.ServiceFactory;
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.RecordingServer;

/**
 * The game's purchases bridge on a Play Store that takes payment (the tests' {@link PlayStore}), with the receipt verifier
 * and consume servers on the recording server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayStore.ShadowBuilder.class)
public class UnityPurchasesWrapperTest {
    /** One server for the class: the consume client keeps the address it was built with. */
    private static final RecordingServer server = new RecordingServer();
    /**
     * Verifier route, re-routed by tests that need a busy, invalid or subscription answer.
     */
    private static final String VERIFIER = "/v4/receipts/google";
    /**
     * Consume route, hit when finishTransaction consumes a consumable.
     */
    private static final String CONSUME = "/v1/google/purchase/consume";
    /**
     * A created activity, which is what the buy and init calls are given.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    /**
     * Names passed to sendEvent, appended by the analytics proxy, possibly off the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The billing preferences, where the tests check the stored custom payloads and the
     * UNFINISHED_TRANSACTIONS list.
     */
    private final SharedPreferences billing = RuntimeEnvironment.getApplication().getSharedPreferences("com.topfreegames.billing", 0);

    @Before
    public void game() {
        // Clearing the singleton makes initWithGoogle below build a new wrapper for each test.
        UnityPurchasesWrapper.INSTANCE.setInstance$core_release(null);
        // heard() returns the first matching message, so earlier tests' messages must be gone.
        UnityPlayer.messages.clear();
        // Resets the custom payload map so a payload set by one test does not carry into the next.
        PurchasesBuilderFactory.INSTANCE.setCustomPayload(new java.util.LinkedHashMap<>());
        // The proxy returns null for every IAnalyticsManager call and records only the event name
        // of sendEvent.
        AnalyticsWrapper.instance = (IAnalyticsManager) Proxy.newProxyInstance(IAnalyticsManager.class.getClassLoader(),
                new Class<?>[]{IAnalyticsManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendEvent")) {
                        events.add((String) args[0]);
                    }
                    return null;
                });
        // Player p-1 and tenant tennis reappear later as the verifier's player-id header and as
        // the consume body's tenantId and tenant header.
        PlatformNetworking.setPlatformHeaderFromJSON("{\"Wildlife-Platform-Player-Id\":\"p-1\",\"Wildlife-Platform-Tenant-Id\":\"tennis\"}");
        ReceiptVerifier.serverAddressSetting = server.url();
        // The consume base URL needs the trailing slash; the verifier address is the bare server
        // URL.
        ServiceFactory.baseUrl = server.url() + "/";
        // Default answers: the verifier accepts with purchase_type 0 and consume succeeds with an
        // empty object.
        server.route(VERIFIER, 200, "{\"purchase_type\":0}").route(CONSUME, 200, "{}");
        // The arguments come back in the traffic: "tennis_vip" becomes the verifier's query
        // enabled_services=tennis_vip, club=7 becomes its payload, and "fiu-1" its fiu field.
        UnityPurchasesWrapper.initWithGoogle(activity, new String[]{"coins_100", "vip_month"}, new String[]{"coins_100"},
                new String[]{"tennis_vip"}, Map.of("club", "7"), false, "fiu-1");
    }

    /**
     * Up to 600 rounds of idling the main looper and sleeping 10 ms, about six seconds. The
     * condition is checked once more at the end, so a timeout fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The payload of the first message the game got for the method, once it comes. */
    private static String heard(String method) throws InterruptedException {
        await(() -> message(method) != null);
        return message(method);
    }

    /**
     * Reads the list under the UnityPlayer class lock. Only messages to the
     * TFGBillingManagerBinding object with the given method count; it returns element 2, the
     * payload, of the first such message, or null.
     */
    private static String message(String method) {
        synchronized (UnityPlayer.class) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals("TFGBillingManagerBinding") && message[1].equals(method)) {
                    return message[2];
                }
            }
            return null;
        }
    }

    @Test
    public void initConnectsReadsTheCountryAndLoadsTheProducts() throws Exception {
        // Each product is asked for as a subscription and as a one-time product; the type it isn't comes back unfetched.
        assertEquals("vip_month|coins_100", heard("onProductsUpdateFinished"));
        // The country comes from the shadowed store, the same one whose prices are in BRL.
        assertEquals("BR", UnityPurchasesWrapper.getCountryCode());
        // Each product is name;id;formatted price;currency;amount, joined by "|" in the order
        // vip_month, coins_100.
        assertEquals("vip_month (Tennis);vip_month;R$ 9,99;BRL;9.99|coins_100 (Tennis);coins_100;R$ 1,99;BRL;1.99",
                UnityPurchasesWrapper.getProductsList());
    }

    @Test
    public void buyStartsTheFlowAndAnUnknownProductFails() throws Exception {
        heard("onProductsUpdateFinished");
        // Stored as JSON under PURCHASES_CUSTOM_PAYLOAD:coins_100 when coins_100 is bought, as
        // checked below.
        UnityPurchasesWrapper.setCustomPayload(Map.of("__wildlife_platform_productid", "gp-coins"), "coins_100");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        UnityPurchasesWrapper.buySubscription(activity, "vip_month", "shop", null);
        // One flow for the product and one for the subscription.
        await(() -> PlayStore.current.flows.size() == 2);
        assertEquals("{\"__wildlife_platform_productid\":\"gp-coins\"}", billing.getString("PURCHASES_CUSTOM_PAYLOAD:coins_100", null));
        assertTrue(events.contains("purchases:FlowStart_PurchaseStarted"));

        // An id missing from the loaded products is refused before any flow starts, so the flow
        // count stays at 2.
        UnityPurchasesWrapper.buyProduct(activity, "racket_gold", "shop");
        assertEquals("PRODUCT_NOT_LOADED;Product racket_gold not found", heard("onPurchaseError"));
        assertEquals(2, PlayStore.current.flows.size());
    }

    @Test
    public void aPaidPurchaseIsVerifiedRetriedAndAcknowledged() throws Exception {
        heard("onProductsUpdateFinished");
        // This id, not the header's p-1, appears as player_id in the verification body.
        UnityPurchasesWrapper.setCustomPlayerId("custom-9");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        await(() -> PlayStore.current.flows.size() == 1);
        // The verifier is busy at first and asks to be asked again; the retry a second later finds the receipt valid.
        AtomicInteger asked = new AtomicInteger();
        // Re-routed after the flow starts, so only this purchase's checks see it: call 1 gets 503,
        // and every later call gets 200.
        server.route(VERIFIER, request -> asked.incrementAndGet() == 1
                ? new RecordingServer.Response(503, "{\"message\":\"busy\",\"description\":\"later\"}")
                : new RecordingServer.Response(200, "{\"purchase_type\":0,\"sub_expiration_ts\":0}"));
        // Counting the requests first leaves only this purchase's verifications in the sublist.
        int before = server.requests(VERIFIER).size();
        PlayStore.current.pay("coins_100", "tok-1");

        // The payload begins with the sku and then the order id of the paid purchase; the same
        // text also goes out as OnPaymentOk.
        assertEquals("coins_100;GPA.tok-1;0;;", heard("onPurchaseSuccess"));
        assertEquals("coins_100;GPA.tok-1;0;;", message("OnPaymentOk"));
        // Acknowledged only after the second, successful verification.
        assertEquals(List.of("tok-1"), PlayStore.current.acknowledged);
        List<RecordingServer.Request> verifications = server.requests(VERIFIER).subList(before, server.requests(VERIFIER).size());
        // Exactly two calls, the 503 and its retry. The retry carries the query from the init's
        // services and the player-id header, under its lower-case name.
        assertEquals(2, verifications.size());
        RecordingServer.Request request = verifications.get(1);
        assertEquals("enabled_services=tennis_vip", request.query);
        assertEquals("p-1", request.headers.get("wildlife-platform-player-id"));
        assertTrue(request.body, request.body.contains("\"token\":\"tok-1\"") && request.body.contains("\"fiu\":\"fiu-1\"")
                && request.body.contains("\"payload\":{\"club\":\"7\"}") && request.body.contains("\"player_id\":\"custom-9\""));
        assertTrue(events.contains("purchases:ServiceResponse_ReceiptValidated"));
        // The receipt left the verifier's pending list for its verified one.
        SharedPreferences verifier = RuntimeEnvironment.getApplication().getSharedPreferences("gbrvpp", 0);
        assertEquals("[]", verifier.getString("pr", null));
        assertTrue(verifier.getString("vr", null).contains("tok-1"));
    }

    @Test
    public void anInvalidReceiptReachesTheGameAsAnError() throws Exception {
        heard("onProductsUpdateFinished");
        // A 422 becomes RECEIPT_INVALID with the server's message and description joined by ". ",
        // and the purchase is neither acknowledged nor reported as a success.
        server.route(VERIFIER, 422, "{\"message\":\"Receipt not verified\",\"description\":\"unpaid\"}");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        await(() -> PlayStore.current.flows.size() == 1);
        PlayStore.current.pay("coins_100", "tok-2");

        assertEquals("RECEIPT_INVALID;Receipt not verified. unpaid", heard("onPurchaseError"));
        assertTrue(PlayStore.current.acknowledged.isEmpty());
        assertEquals(null, message("onPurchaseSuccess"));
    }

    @Test
    public void aCanceledOrFailedFlowReachesTheGame() throws Exception {
        heard("onProductsUpdateFinished");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        await(() -> PlayStore.current.flows.size() == 1);
        // Play Billing codes 1, 6 and 7 map to USER_CANCELED, to FAILED with the raw code, and to
        // PRODUCT_ALREADY_OWNED. Messages are cleared between answers because heard() returns the
        // first match.
        PlayStore.current.answer(1);
        assertEquals("USER_CANCELED;User canceled the purchase of coins_100", heard("onPurchaseError"));
        UnityPlayer.messages.clear();
        PlayStore.current.answer(6);
        assertEquals("FAILED;Google SDK failed with code 6", heard("onPurchaseError"));
        UnityPlayer.messages.clear();
        PlayStore.current.answer(7);
        assertEquals("PRODUCT_ALREADY_OWNED;Product coins_100 is already owned", heard("onPurchaseError"));
        assertTrue(events.contains("purchases:PreValidation_PurchaseCancelled"));
    }

    @Test
    public void finishTransactionConsumesAConsumable() throws Exception {
        heard("onProductsUpdateFinished");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        await(() -> PlayStore.current.flows.size() == 1);
        PlayStore.current.pay("coins_100", "tok-3");
        heard("onPurchaseSuccess");
        // After the success the sku waits in UNFINISHED_TRANSACTIONS until the game finishes it.
        assertEquals("[\"coins_100\"]", billing.getString("UNFINISHED_TRANSACTIONS", null));
        int before = server.requests(CONSUME).size();

        // With consumption requested, the store purchase is consumed through the server: the list
        // empties, and the sku's stored custom payload is removed.
        UnityPurchasesWrapper.finishTransaction("coins_100", true);
        await(() -> events.contains("purchases:FlowEnd_PurchaseSucceeded"));
        assertEquals("[]", billing.getString("UNFINISHED_TRANSACTIONS", null));
        RecordingServer.Request consume = server.requests(CONSUME).get(before);
        // The body pairs the tenant from the platform headers with the sku and the token of the
        // purchase.
        assertEquals("{\"tenantId\":\"tennis\",\"sku\":\"coins_100\",\"purchaseToken\":\"tok-3\"}", consume.body);
        assertEquals("tennis", consume.headers.get("wildlife-platform-tenant-id"));
        assertEquals(null, billing.getString("PURCHASES_CUSTOM_PAYLOAD:coins_100", null));
    }

    @Test
    public void consumeRetriesServerErrorsButNotTheRateLimit() throws Exception {
        heard("onProductsUpdateFinished");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        await(() -> PlayStore.current.flows.size() == 1);
        PlayStore.current.pay("coins_100", "tok-5");
        heard("onPurchaseSuccess");
        AtomicInteger asked = new AtomicInteger();
        // The first consume call gets 502 and the second gets 429.
        server.route(CONSUME, request -> new RecordingServer.Response(asked.incrementAndGet() == 1 ? 502 : 429, "{\"Err\":\"later\"}"));
        UnityPurchasesWrapper.finishTransaction("coins_100", true);
        await(() -> asked.get() == 2);
        // The extra 2.5 s shows that no third call follows the 429, and the sku stays unfinished.
        Thread.sleep(2500);
        assertEquals(2, asked.get());
        assertEquals("[\"coins_100\"]", billing.getString("UNFINISHED_TRANSACTIONS", null));
    }

    @Test
    public void verificationWaitsForThePlatformHeaders() throws Exception {
        heard("onProductsUpdateFinished");
        // The headers are copied before the live map is cleared, so they can be put back later.
        Map<String, String> headers = new java.util.HashMap<>(PlatformNetworking.INSTANCE.getPlatformHeaders());
        PlatformNetworking.INSTANCE.getPlatformHeaders().clear();
        int before = server.requests(VERIFIER).size();
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        await(() -> PlayStore.current.flows.size() == 1);
        PlayStore.current.pay("coins_100", "tok-6");
        // 300 ms after payment no verifier request has gone out, because the headers are missing.
        Thread.sleep(300);
        assertEquals(before, server.requests(VERIFIER).size());
        // Restoring the headers lets the held verification go through as exactly one request.
        PlatformNetworking.INSTANCE.getPlatformHeaders().putAll(headers);
        assertEquals("coins_100;GPA.tok-6;0;;", heard("onPurchaseSuccess"));
        assertEquals(before + 1, server.requests(VERIFIER).size());
    }

    @Test
    public void restoreReportsThePurchasesValidatedAgain() throws Exception {
        heard("onProductsUpdateFinished");
        // A subscription the player already owns, with no flow involved.
        PlayStore.current.owned.add(PlayStore.purchase("vip_month", "tok-4", 0));
        // The verifier's sub_expiration_ts becomes the restored entry's ExpirationDate.
        server.route(VERIFIER, 200, "{\"purchase_type\":1,\"sub_expiration_ts\":1800000000}");
        UnityPurchasesWrapper.restorePurchases();
        assertEquals("{\"RestoredPurchases\":[{\"OrderId\":\"GPA.tok-4\",\"Sku\":\"vip_month\",\"ExpirationDate\":1800000000}],"
                + "\"Success\":true}", heard("onPurchasesRestoreFinished"));
        assertTrue(events.contains("purchases:FlowEnd_RestoreSucceeded"));
        // A restore reports without a purchase success, and the subscription is acknowledged.
        assertEquals(null, message("onPurchaseSuccess"));
        assertEquals(List.of("tok-4"), PlayStore.current.acknowledged);
    }

    @Test
    public void newProductsAreLoadedWithTheOnesBefore() throws Exception {
        heard("onProductsUpdateFinished");
        UnityPlayer.messages.clear();
        // The store must know gems_50 before it can be fetched.
        PlayStore.current.catalogue.put("gems_50", "inapp");
        UnityPurchasesWrapper.requestNewProducts(new String[]{"gems_50"}, new String[]{"gems_50"});
        // New ids are appended to the products loaded at init, not put in their place.
        assertEquals("vip_month|coins_100|gems_50", heard("onProductsUpdateFinished"));
        assertTrue(UnityPurchasesWrapper.getProductsList().contains("gems_50 (Tennis);gems_50;R$ 1,99;BRL;1.99"));
        UnityPlayer.messages.clear();
        UnityPurchasesWrapper.requestProducts();
        heard("onProductsUpdateFinished");
        // Reloading all products keeps three entries, so the earlier request left no duplicates.
        assertEquals(3, UnityPurchasesWrapper.getProductsList().split("\\|").length);
    }
}
