package com.beltatia.platform_unity.services.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stores as they answer on this machine: Play Billing finds no Play Store, and the Flexion stand-in takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpaidStoresTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Before
    public void game() {
        UnityPurchasesWrapper.INSTANCE.setInstance$core_release(null);
        synchronized (UnityPlayer.class) {
            UnityPlayer.messages.clear();
        }
        AnalyticsWrapper.instance = (IAnalyticsManager) Proxy.newProxyInstance(IAnalyticsManager.class.getClassLoader(),
                new Class<?>[]{IAnalyticsManager.class}, (proxy, method, args) -> null);
    }

    /** The billing messages the game got so far, as method(payload), once there are at least the given number. */
    private static List<String> heard(int count) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 600 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            heard.clear();
            synchronized (UnityPlayer.class) {
                for (String[] message : UnityPlayer.messages) {
                    heard.add(message[1] + "(" + message[2] + ")");
                }
            }
        }
        return heard;
    }

    @Test
    public void googlePlayWithoutAPlayStoreDisablesPurchases() throws Exception {
        UnityPurchasesWrapper.initWithGoogle(activity, new String[]{"coins_100"}, new String[]{"coins_100"}, new String[0],
                Map.of(), false, "fiu-1");
        assertEquals(List.of("onPurchasesDisabled(Billing service unavailable on device.)"), heard(1));
        assertEquals("", UnityPurchasesWrapper.getCountryCode());
        assertEquals("", UnityPurchasesWrapper.getProductsList());
    }

    @Test
    public void flexionSellsNothingAndTakesNoPayment() throws Exception {
        UnityPurchasesWrapper.initWithFlexion(activity, new String[]{"coins_100", "gems_50"}, false, "fiu-1");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        // Each message travels on its own thread, so they may arrive in either order.
        assertEquals(List.of("onProductsUpdateFinished(coins_100|gems_50)",
                "onPurchaseError(FAILED;No payment taken for coins_100: this store takes no payment)"), heard(2).stream().sorted().toList());
        assertEquals("market://details?id=" + activity.getPackageName(), UnityPurchasesWrapper.getStoreUrl());
        // Flexion has no country code; the Google player id and restore are no-ops there.
        UnityPurchasesWrapper.setCustomPlayerId("p-1");
        UnityPurchasesWrapper.restorePurchases();
        assertEquals("", UnityPurchasesWrapper.getCountryCode());
        assertEquals(2, heard(2).size());
    }
}
