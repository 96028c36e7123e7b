package adsmanager.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.configuration.ConfigurationManager;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.beltatia.platform.core.telemetry.Telemetry;
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.eldatec.libs.analytics.AnalyticsListener;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;

import org.robolectric.Robolectric;

import stubs.RecordingServer;

/**
 * The ads SDK as the game joins it: the game's older analytics first (its stack, TOPAZ, is the one the SDK binds first), then a
 * WildlifeAdsManager on the activity, whose configuration API is a route of the recording server; MAX ads come from the stand-in,
 * whose ad unit ids are "network:cpm".
 */
public final class JoinedAds {
    public static final String PLAYER = "3f1c1f4e-0c5a-4d1b-9d8e-2f6b5d4a7c10";

    public final RecordingServer server = new RecordingServer().route("/api/", 200, "");
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Each event that reached the game's analytics: its name and parameters. */
    public final List<String> posted = new CopyOnWriteArrayList<>();
    public WildlifeAdsManager ads;

    /** A MAX config with one interstitial, one rewarded and one banner unit; {@code more} adds fields to it. */
    public static String config(String more) {
        return "{\"configurations\":{\"ads-sdk\":{\"mediation\":\"MAX\",\"maxConfig\":{\"sdkKey\":\"key\",\"interstitialAdUnits\":"
                + "[{\"adUnitId\":\"Vungle:12.5\"}],\"rewardedAdUnits\":[{\"adUnitId\":\"Unity:20\"}],\"bannerAdUnits\":[{\"adUnitId\":\"Meta:3\"}]}"
                + more + "}}}";
    }

    public JoinedAds(String config) {
        server.route("/v1/configurations", 200, config);
        ConfigurationManager.productionURL = server.url() + "/v1/configurations";
        TopazClient.setTestUrl(server.url() + "/api/%s/uploads");
        AnalyticsWrapper.Init(activity, false);
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean success) {
                posted.add(name + parameters);
            }
        });
    }

    /** Builds the manager and initialises it as the game does, with no delegate; returns once initialisation ended. */
    public WildlifeAdsManager start() {
        ads = new WildlifeAdsManager(activity);
        AtomicBoolean done = new AtomicBoolean();
        ads.initialize("tennis", "production", PLAYER, activity, null, true, 0L, null, false, () -> {
            done.set(true);
            return Unit.INSTANCE;
        });
        await(done::get);
        return ads;
    }

    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The events posted so far whose name is {@code name}. */
    public List<String> posted(String name) {
        return posted.stream().filter(event -> event.startsWith(name + "{")).toList();
    }

    /** Ends the session: the manager leaves the process lifecycle, and the next test starts as a new process on a new install. */
    public void stop() throws Exception {
        if (ads != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(ads);
            CoroutineScopeKt.cancel(ads.getUiScope$core_release(), null);
        }
        server.stop();
        newProcess();
    }

    /**
     * A new process on a new install: no analytics manager, Topaz client, telemetry setup or analytics database is left from this
     * one (they are statics, which outlive a test).
     */
    public static void newProcess() throws Exception {
        AnalyticsWrapper.instance = null;
        clear(TopazClient.class, "context");
        clear(Telemetry.class, "setupCallbacks");
        clear(LocalyticsProvider.class, "instances");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }
}
