/*
 * Covers four parts of platform core. The application-events bridge passes activity lifecycle and
 * memory callbacks to a registered observer. Platform headers are merged from JSON. Telemetry
 * replays its setup to each new observer and hands records to the main thread. The player-consent
 * singleton reads a legacy stored value. recorder builds a dynamic proxy for any observer
 * interface and logs each call as text in a shared list, so the tests compare call sequences as
 * strings.
 */
package com.beltatia.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Looper;

import com.beltatia.platform.core.applicationevents.ApplicationEvents;
import com.beltatia.platform.core.applicationevents.IApplicationEventsObserver;
import com.beltatia.platform.core.playerconsent.PlayerConsent;
import com.beltatia.platform.core.telemetry.IAndroidTelemetryObserver;
import com.beltatia.platform.core.telemetry.Telemetry;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlatformCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An observer of the given interface that notes each call as "method arg...". */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        // The proxy sees every call, including those declared on Object. Those are answered
        // without recording: equals by identity, hashCode by identity hash and toString as
        // "recorder". Without this, placing the proxy in a collection would add entries to the
        // call log.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? (Object) (proxy == args[0])
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "recorder";
            }
            StringBuilder call = new StringBuilder(method.getName());
            // Methods with no parameters receive null args, so an empty array stands in for them.
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
            // A method named create… returns "game." plus its first argument as a handle. The
            // telemetry test later sees "game.players" passed to setGauge, which shows that later
            // calls carry the handle the observer returned.
            return method.getName().startsWith("create") ? "game." + args[0] : null;
        }));
    }

    @Test
    public void applicationEventsReachTheRegisteredObserverUntilDestroyed() {
        List<String> calls = new ArrayList<>();
        IApplicationEventsObserver observer = recorder(IApplicationEventsObserver.class, calls);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        ApplicationEvents.initialize(activity);
        // Initializing twice must not register the bridge twice; the expected list holds each
        // event once.
        ApplicationEvents.initialize(activity);
        ApplicationEvents.register(activity, observer);
        // The activity goes through create, start, resume, pause and stop, but only created,
        // resumed and stopped are expected to reach the observer.
        controller.create().start().resume().pause().stop();
        // TRIM_MEMORY_RUNNING_LOW has the value 10, so the first memory event carries 10. The
        // plain onLowMemory call after it is expected to arrive as 40.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onLowMemory();
        controller.destroy();
        assertEquals(List.of("OnActivityCreated", "OnActivityResumed", "OnActivityStopped", "OnLowMemory 10",
                "OnLowMemory 40", "OnActivityDestroyed"), calls);

        // After destroy, a trim is not delivered. After initializing again and unregistering,
        // onLowMemory is not delivered either, so the list stays at its six entries.
        ApplicationEvents.destroy(activity);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        ApplicationEvents.initialize(activity);
        ApplicationEvents.unregister(activity, observer);
        app.onLowMemory();
        ApplicationEvents.destroy(activity);
        assertEquals(6, calls.size());
    }

    @Test
    public void platformHeadersMergeAndSurviveBadJson() {
        // The second JSON replaces the player id and leaves the tenant id. Malformed text and the
        // literal null change nothing and throw nothing.
        PlatformNetworking.setPlatformHeaderFromJSON("{\"Wildlife-Platform-Player-Id\":\"p1\",\"Wildlife-Platform-Tenant-Id\":\"t\"}");
        PlatformNetworking.setPlatformHeaderFromJSON("{\"Wildlife-Platform-Player-Id\":\"p2\"}");
        PlatformNetworking.setPlatformHeaderFromJSON("not json");
        PlatformNetworking.setPlatformHeaderFromJSON("null");
        Map<String, String> headers = PlatformNetworking.INSTANCE.getPlatformHeaders();
        assertEquals("p2", headers.get(PlatformNetworking.PlayerIdHeader));
        assertEquals("t", headers.get(PlatformNetworking.TenantIdHeader));
        // A numeric value is kept as its text, like every other header value.
        PlatformNetworking.setPlatformHeaderFromJSON("{\"Wildlife-Platform-Tenant-Id\":5}");
        assertEquals("5", PlatformNetworking.INSTANCE.getPlatformHeaders().get(PlatformNetworking.TenantIdHeader));
    }

    @Test
    public void telemetryRunsSetupForEachObserverAndPostsRecordsToTheMainThread() throws Exception {
        // The setup callback is registered before any observer. The expected call lists show it
        // runs again against every observer passed to setObserver.
        Telemetry.registerSetupCallback(() -> {
            Telemetry.INSTANCE.createHistogram("latency", "", "ms", null, List.of(1.0, 2.0));
            Telemetry.INSTANCE.createGauge("players", "", "", Map.of("mode", "duel"));
            return Unit.INSTANCE;
        });
        List<String> first = new ArrayList<>();
        Telemetry.setObserver(recorder(IAndroidTelemetryObserver.class, first));
        // The empty description shows as two spaces in a row, the null tags as "null", and the
        // list and map arguments as JSON text.
        assertEquals(List.of("createHistogram latency  ms null [1.0,2.0]", "createGauge players   {\"mode\":\"duel\"}"), first);

        List<String> second = new ArrayList<>();
        Telemetry.setObserver(recorder(IAndroidTelemetryObserver.class, second));
        // The second observer also gets both create calls, because setup runs again for it.
        assertEquals(2, second.size());
        Telemetry.INSTANCE.setGauge("players", 4, null);
        // A counter that was never created produces no observer call.
        Telemetry.INSTANCE.addCounter("never-created", 1, null);
        Thread worker = new Thread(() -> Telemetry.INSTANCE.observeHistogram("latency", 1.5, null));
        worker.start();
        worker.join();
        // setGauge ran on the test's main thread and is already recorded. The worker's
        // observeHistogram is still queued for the main looper, so the count is 3 until the looper
        // is idled.
        assertEquals(3, second.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("setGauge game.players 4 null", "observeHistogram game.latency 1.5 null"),
                second.subList(2, 4));
        // Once replaced, the first observer receives nothing more.
        assertEquals(2, first.size());
    }

    @Test
    public void legacyConsentIsReadThroughTheLastCreatedInstance() {
        // The legacy consent is stored as the int 3 in the "TFGGdprHelper" preferences. It is
        // expected to map to NotGranted.
        app.getSharedPreferences("TFGGdprHelper", 0).edit().putInt("TFG_GDPR_CONSENT_VALUE", 3).commit();
        PlayerConsent consent = new PlayerConsent(app);
        // Creating a PlayerConsent makes it the instance that both the static getInstance and the
        // companion accessor return.
        assertSame(consent, PlayerConsent.getInstance());
        assertEquals(PlayerConsent.ConsentStatus.NotGranted,
                PlayerConsent.ConsentStatus.Companion.valueOf(PlayerConsent.getInstance().getLegacyConsent()));
        assertTrue(PlayerConsent.Companion.getInstance() == consent);
    }
}
