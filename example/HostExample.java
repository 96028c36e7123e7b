/*
 * Drives a game's Android libraries from one Robolectric test, playing the game's script side: it
 * launches the manifest's launcher activity, then calls the bridges and wrappers for backup,
 * device facts, analytics, remote config, sign-in, age assurance, purchases, notifications and
 * ads, and prints what each returns or reports back. Every library's static URL setting is pointed
 * at one RecordingServer, whose routes are replaced per section, so the same path can answer 200
 * and later 503. State carries from section to section: the activity, the analytics instances, the
 * server's request log and the paused main looper are shared, so later sections rely on earlier
 * ones, for example ads reporting through the older analytics started in section 20. Asynchronous
 * results are settled with await, which idles the main looper and polls a condition.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.backup.BackupManager;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.beltatia.ageassurance.AdIdSwapperKt;
import com.beltatia.ageassurance.AgeAssuranceServer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkManager;

import adsmanager.core.configuration.ConfigurationManager;
import com.beltatia.deviceinfo.DeviceInfoRetriever;
import com.beltatia.graphics.loremv2.LoremAndroidMonitor;
import com.beltatia.platform.DeviceInfo;
import com.beltatia.platform.PlatformIdentification;
import com.beltatia.platform.PlatformPlayer;
import com.beltatia.platform.core.PlatformNetworking;
import com.beltatia.platform.core.applicationevents.ApplicationEvents;
import com.beltatia.platform.core.applicationevents.IApplicationEventsObserver;
import com.beltatia.platform.core.playerconsent.PlayerConsent;
import com.beltatia.platform.core.telemetry.IAndroidTelemetryObserver;
import com.beltatia.platform.core.telemetry.Telemetry;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.googlesignin.DeviceCredentialManager;
import com.beltatia.platform_unity.googlesignin.GoogleSignInUnityBridge;
import com.beltatia.platform_unity.wildlife_ads.IAdCallbacks;
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge;
import com.beltatia.platform_unity.googlesignin.IGoogleSignInCallback;
import com.beltatia.platform_unity.ageassurance.AgeAssuranceUnityBridge;
import com.beltatia.platform_unity.ageassurance.IAgeAssuranceCallback;
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider;
import com.beltatia.platform.services.remoteconfig.DefaultValueNotDefinedException;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.RemoteConfigUrl;
import com.beltatia.platform.services.remoteconfig.abtest.SegXPExposedNotifier;
import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.beltatia.platform_unity.services.analytics.IAnalyticsUnityAndroidCallbackBridge;
import com.beltatia.platform_unity.services.androidnotifications.DeviceTokenRetriever;
import com.beltatia.platform_unity.services.remoteconfig.RemoteConfigWrapper;
import com.eldatec.libs.notifications.DevicePlayServices;
import com.eldatec.libs.notifications.FcmMessageListenerService;
import com.eldatec.libs.notifications.GetPermissionsActivity;
import com.eldatec.libs.notifications.NotificationActivity;
import com.eldatec.libs.notifications.NotificationDisplayService;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.network.NotificationApi;
import com.eldatec.libs.notifications.unity.NotificationWrapper;
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper;
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier;
import com.garvozo.games.sports.free.tennis.clash.SamsungReviewAuthorityReceiver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.melvanex.InMemoryBlockstore;
import com.melvanex.WildlifeBackupAgent;
import com.melvanex.WildlifeBackupManager;
import com.melvanex.tennis.deeplink.DeepLinkWrapper;
import com.melvanex.tennis.deeplink.TennisClashDeepLinkActivity;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import stubs.DeclaredFeatureLevels;
import stubs.RecordingServer;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Proxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host example: the Android host (Robolectric) launches the app's launcher activity from the manifest, then this class
 * plays the Unity game's part, calling the bridges that the game calls, and prints what the game receives. The device's
 * Block Store, credential service (which holds no account) and feature levels are the stand-ins in stubs/device, as this host
 * has no Play services.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InMemoryBlockstore.class, DeviceCredentialManager.class, DevicePlayServices.class, DeclaredFeatureLevels.class},
        instrumentedPackages = {"com.google.android.gms.auth.blockstore", "com.google.android.gms.common.GooglePlayServicesUtilLight"})
public class HostExample {
    /** Held here, as the logging system keeps loggers only while someone holds them. */
    private static final java.util.logging.Logger BILLING_TRANSPORT_LOG =
            java.util.logging.Logger.getLogger("com.google.android.datatransport.runtime.TransportRuntime");

    // Prints a blank line and then a heading that starts with "== ", which splits the printed
    // output into numbered sections.
    private static void section(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /** Runs the main thread's queue until the condition holds, as the device's main loop would meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 500 rounds with a 10 ms sleep each, so about five seconds plus the
        // time spent idling. The condition is tested before each round, so a condition that
        // already holds returns at once. The loop returns quietly when the limit is reached, so a
        // caller goes on and may then fail on a later get(0) or print values that are not final.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs every task due on the paused main looper; the sleep below gives background
            // threads time to finish and post their results for the next round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        // The application that Robolectric builds from the manifest; every section reads its
        // system services, preferences and shadows.
        Application app = RuntimeEnvironment.getApplication();
        // The servers that the code names: one recording stand-in on this machine, routes given per section.
        RecordingServer server = new RecordingServer();

        section("1. Launch the main activity");
        // This device declares Vulkan dEQP level 2023-01-01, below the gate's 2024-03-01.
        FeatureInfo deqp = new FeatureInfo();
        // The system feature name under which a device declares its Vulkan dEQP level; section 2
        // prints getDeqpLevel() after changing the version on this same object.
        deqp.name = "android.software.vulkan.deqp.level";
        deqp.version = 0x7E70101;
        // Registered before the activity is built, so the launch below already sees the lower
        // level; section 2 registers the same object again after raising its version.
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(deqp);
        // The package manager answers with the manifest's MAIN/LAUNCHER activity; with no such
        // activity it returns null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        // Deep link data built on the package name as scheme, for example "<package>://match/42",
        // so the activity receives it in its launch intent.
        launch.setData(Uri.parse(app.getPackageName() + "://match/42"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible, as a launch on a device would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        TennisClashDeepLinkActivity activity = (TennisClashDeepLinkActivity) controller.get();
        // The window's content view; its layout params are read before and after the rotation to
        // show how the activity sizes it.
        View content = activity.findViewById(android.R.id.content);
        System.out.println("portrait: content width = " + content.getLayoutParams().width + " (match parent)");
        // Switching the qualifier updates the application's configuration; that configuration is
        // then passed to the controller, which delivers it to the activity as a rotation would.
        RuntimeEnvironment.setQualifiers("land");
        Configuration landscape = app.getResources().getConfiguration();
        controller.configurationChange(landscape);
        // Runs the layout work posted by the configuration change, so the sizes printed next are
        // the ones after the rotation.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("landscape " + landscape.screenWidthDp + "x" + landscape.screenHeightDp + "dp: content width = "
                + content.getLayoutParams().width + "px, game view size = "
                + activity.getGameViewSize()[0] + "x" + activity.getGameViewSize()[1]);
        // Arguments are down time 0, event time 0, ACTION_DOWN, x 200, y 50 and meta state 0.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0);
        activity.onTouchEvent(touch);
        // The coordinates are read from the same event after onTouchEvent, so any offset the
        // activity applied while passing it on shows in this output.
        System.out.println("touch at window (200, 50) reaches the game view at (" + touch.getX() + ", " + touch.getY() + ")");
        try {
            // A second instance of the same class with a copy of the launch intent; only create()
            // runs, as that is where the activity handles a second live instance.
            Robolectric.buildActivity(main, new Intent(launch)).create();
        } catch (RuntimeException refused) {
            // The second instance returns from onCreate without starting a player.
        }
        // Robolectric records a killProcess call for this pid instead of ending the JVM, so the
        // run continues and can report whether the process was killed.
        System.out.println("second live instance: process killed = " + ShadowProcess.wasKilled(android.os.Process.myPid()));

        section("2. Graphics gate");
        // commandLine is read straight from the activity, showing the arguments the engine was
        // started with while the declared level was below the gate.
        System.out.println("below the gate: engine started with '" + activity.commandLine + "', getDeqpLevel() = " + activity.getDeqpLevel());
        // A device that declares dEQP level 2024-03-01.
        deqp.version = 0x7E80301;
        // Registering a feature with the same name replaces the earlier declaration, so
        // getDeqpLevel() now reports the newer level.
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(deqp);
        // Each of the three calls below receives the same base argument, so the printed results
        // differ only by gate level, kill switch and debug override.
        System.out.println("at the gate (getDeqpLevel() = " + activity.getDeqpLevel() + "): "
                + activity.updateUnityCommandLineArguments("-screen-fullscreen"));
        activity.setVulkanDisabled(true);
        System.out.println("kill switch on: " + activity.updateUnityCommandLineArguments("-screen-fullscreen"));
        // The kill switch is turned off again before the override is tried, so the third result
        // reflects the override alone.
        activity.setVulkanDisabled(false);
        // Marks the live application info as debuggable before the debug override is tried; the
        // flag is never cleared, so it holds for the rest of the run.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity.setVulkanOverride("vulkan");
        System.out.println("debug override '" + activity.getVulkanOverride() + "': "
                + activity.updateUnityCommandLineArguments("-screen-fullscreen"));
        // Clears the override so the sections that follow see the activity as the gate alone sets
        // it.
        activity.setVulkanOverride(null);

        section("3. Deep links");
        // UnityPlayer.messages collects what the native side would have sent to the game; this
        // count is taken before the receiver is marked alive.
        System.out.println("messages before the receiver is alive: " + UnityPlayer.messages.size());
        DeepLinkWrapper.DeepLinkReceiverIsAlive();
        // newIntent delivers the link, for example "<package>://club/7", to the existing activity
        // through onNewIntent rather than starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://club/7")));

        section("4. Backup store");
        // The device's Block Store holds what this game stored on an earlier device.
        String prefix = app.getPackageName() + ".";
        // Seeded before getInstance(), so the manager's first use finds a value stored on an
        // earlier device.
        InMemoryBlockstore.stored.put(prefix + "coins", "95".getBytes());
        WildlifeBackupManager backup = WildlifeBackupManager.getInstance();
        // The volatile preference "loaded_block_store" is the sign this wait uses that the merge
        // from the Block Store has finished.
        await(() -> app.getSharedPreferences(WildlifeBackupManager.VOLATILE_PREFERENCES_NAME, 0).contains("loaded_block_store"));
        System.out.println("first use merged the Block Store: coins = "
                + app.getSharedPreferences(WildlifeBackupManager.PREFERENCES_NAME, 0).getString("coins", null));
        // Trace of the three writes: setAll stores coins 120 and level 3, set raises coins to 150,
        // and delete removes level, so getAll should yield 150 and no level.
        backup.setAll(new String[]{"coins", "level"}, new String[]{"120", "3"});
        backup.set("coins", "150");
        backup.delete(new String[]{"level"});
        // A one-slot array, because the getAll callback below is a lambda and may only assign into
        // an effectively final variable.
        String[][] read = new String[1][];
        backup.getAll(new String[]{"coins", "level"}, values -> read[0] = values);
        // Waits for the callback and for both writes to reach the Block Store mirror, since the
        // mirror is updated asynchronously: the level key must be gone and coins must read "150".
        await(() -> read[0] != null && !InMemoryBlockstore.stored.containsKey(prefix + "level")
                && "150".equals(new String(InMemoryBlockstore.stored.get(prefix + "coins"))));
        System.out.println("getAll(coins, level) = " + read[0][0] + ", " + read[0][1]);
        // A new BackupManager handle is used only to reach its shadow and read how many times
        // data-changed notices were sent.
        System.out.println("Block Store mirror: " + InMemoryBlockstore.stored.keySet() + ", BackupManager.dataChanged calls: "
                + shadowOf(new BackupManager(app)).getDataChangedCount());

        section("5. Backup agent");
        // Echoes android.util.Log output to standard out so the agent's own log lines show; it is
        // set back to null after the agent calls.
        ShadowLog.stream = System.out;
        // BackupAgentController creates the agent and attaches it to the application's context
        // before any callback is made.
        WildlifeBackupAgent agent = BackupAgentController.of(new WildlifeBackupAgent()).create().get();
        File state = new File(app.getFilesDir(), "backup.state");
        // A real file under the files directory, created if missing and opened read-write, because
        // onBackup and onRestore both write their new state to a descriptor.
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // A null old state is passed, as on a first backup, with an empty output built by
        // Robolectric.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);
        // An empty restore input with app version code 1, followed by onRestoreFinished, completes
        // one restore pass.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, newState);
        agent.onRestoreFinished();
        ShadowLog.stream = null;

        section("6. Store review");
        // A store package is installed with an integer 1 under the review metadata key, so the
        // package manager lookups made by the review receiver find it.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putInt("com.sec.android.app.samsungapps.review.inappReview", 1);
        shadowOf(app.getPackageManager()).installPackage(store);
        // Creating the receiver sends its request broadcast; the next line takes the application's
        // most recent broadcast as that request and throws if nothing was sent.
        SamsungReviewAuthorityReceiver review = new SamsungReviewAuthorityReceiver();
        Intent request = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        System.out.println("asked the store: " + request.getAction() + " from " + request.getStringExtra("callerPackage"));
        // The store answers as it would on a device.
        app.sendBroadcast(new Intent("com.sec.android.app.samsungapps.RESPONSE_INAPP_REVIEW_AUTHORITY")
                .putExtra("hasAuthority", true)
                .putExtra("deeplinkUri", "samsungapps://AppRating/" + app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the response has been handled does execute() have a link to open; the started
        // activity is read from the activity's shadow.
        review.execute();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("execute() opened " + opened.getData() + " in " + opened.getPackage());

        // What the legacy clients of an earlier version left on this device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // commit() writes synchronously, so the legacy first install id and activation date exist
        // before sections 7, 8 and 20 read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fiu", "4f0d1c2e-legacy").putString("activation_date", "2021-06-01").commit();
        ContentValues legacyInstall = new ContentValues();
        legacyInstall.put("api_key", "legacy-key");
        legacyInstall.put("uuid", "9c1e7a52-legacy-install");
        // Inserts a row into the "api_keys" table of the legacy provider's database under
        // "legacy-key", the same key passed to getLegacyInstallId in section 8.
        LocalyticsProvider.getInstance(app, "legacy-key").getWritableDatabase().insert("api_keys", null, legacyInstall);
        // Legacy consent value 2 in the "TFGGdprHelper" preferences; section 12 prints what
        // PlayerConsent reads from it.
        app.getSharedPreferences("TFGGdprHelper", 0).edit().putInt("TFG_GDPR_CONSENT_VALUE", 2).commit();
        // Sets the network country as "br", so the region lookups in sections 7 and 14 have a
        // telephony country to find.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("br");

        section("7. Device facts (DeviceInfo)");
        System.out.println("android id " + DeviceInfo.getAndroidId(activity) + ", version " + DeviceInfo.getAppVersionCode(activity)
                + " / " + DeviceInfo.getAppVersionName(activity) + ", free memory " + DeviceInfo.getAvailableMemoryMB(activity) + " MB");
        System.out.println(DeviceInfo.getBrand() + " / " + DeviceInfo.getDevice() + " / " + DeviceInfo.getDeviceModel()
                + ", installed of (" + store.packageName + ", com.example.none): "
                + String.join(",", DeviceInfo.getInstalledApps(activity, new String[]{store.packageName, "com.example.none"})));
        System.out.println("language " + DeviceInfo.getLanguageCode() + ", region " + DeviceInfo.getRegionCode(activity)
                + ", UTC offset " + DeviceInfo.getRegionTimezone() + ", booted at " + DeviceInfo.getSystemBootTime());
        System.out.println("SDK " + DeviceInfo.getSystemSdkInt() + ", Android " + DeviceInfo.getSystemVersion()
                + ", Play services " + DeviceInfo.isGooglePlayServicesAvailable(activity) + ", rooted " + DeviceInfo.isRooted());

        section("8. Identifiers (PlatformIdentification)");
        // The game asks off the main thread, as the advertising id client requires.
        System.out.println(Executors.newSingleThreadExecutor().submit(() -> "ad id '" + PlatformIdentification.getAdId(activity)
                + "', limited tracking " + PlatformIdentification.getLimitedAdTrackingEnabled(activity)
                + " (no Play services here)").get());
        System.out.println("build " + PlatformIdentification.getBuildNumber(activity) + ", legacy first install id "
                + PlatformIdentification.getLegacyFirstInstallId(activity) + " since "
                + PlatformIdentification.getLegacyFirstInstallTimestamp(activity));
        // The key "legacy-key" matches the database row inserted before section 7, so this lookup
        // can find the legacy install id.
        System.out.println("legacy install id " + PlatformIdentification.getLegacyInstallId(activity, "legacy-key")
                + ", platform device id " + PlatformIdentification.getPlatformDeviceId(activity));

        section("9. Application events");
        // The dynamic proxy implements every method of the observer interface by printing its name
        // and first argument. Returning null suits void methods; a method returning a primitive
        // would throw NullPointerException when unboxed.
        IApplicationEventsObserver observer = (IApplicationEventsObserver) Proxy.newProxyInstance(
                IApplicationEventsObserver.class.getClassLoader(), new Class<?>[]{IApplicationEventsObserver.class},
                (proxy, method, args) -> {
                    System.out.println("[Unity] " + method.getName() + (args == null ? "()" : "(" + args[0] + ")"));
                    return null;
                });
        // initialize comes before register; destroy at the end of the section unregisters, so
        // later lifecycle changes are no longer printed.
        ApplicationEvents.initialize(activity);
        ApplicationEvents.register(activity, observer);
        // Each line below causes one lifecycle change the observer may hear: background and
        // foreground, low memory, and one short-lived activity being created and destroyed.
        controller.pause().stop();
        controller.start().resume();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        Robolectric.buildActivity(Activity.class).create().destroy();
        ApplicationEvents.destroy(activity);

        section("10. Platform headers");
        // The argument is a JSON object of header names to values; the map printed next shows what
        // the services would send with each request.
        PlatformNetworking.setPlatformHeaderFromJSON(
                "{\"Wildlife-Platform-Player-Id\":\"p-1\",\"Wildlife-Platform-Tenant-Id\":\"tennis\"}");
        System.out.println("headers for the services: " + PlatformNetworking.INSTANCE.getPlatformHeaders());

        section("11. Telemetry");
        // The setup callback is registered before the observer; the counter "matches" is created
        // when setup runs, and the Kotlin lambda must return Unit.INSTANCE.
        Telemetry.registerSetupCallback(() -> {
            Telemetry.INSTANCE.createCounter("matches", "matches played", "1", null);
            return Unit.INSTANCE;
        });
        Telemetry.setObserver((IAndroidTelemetryObserver) Proxy.newProxyInstance(
                IAndroidTelemetryObserver.class.getClassLoader(), new Class<?>[]{IAndroidTelemetryObserver.class},
                (proxy, method, args) -> {
                    System.out.println("[Unity] telemetry " + method.getName() + java.util.Arrays.toString(args));
                    // For methods whose names start with "create" the proxy returns "game." plus
                    // the first argument, so createCounter("matches", ...) yields "game.matches";
                    // every other method gets null.
                    return method.getName().startsWith("create") ? "game." + args[0] : null;
                }));
        // Adds 1 to the counter created during setup; the observer prints the call the game side
        // would receive.
        Telemetry.INSTANCE.addCounter("matches", 1, null);

        section("12. Legacy consent");
        // Constructing PlayerConsent is what makes getInstance() on the next line return an
        // instance; the legacy value comes from the preferences written before section 7.
        new PlayerConsent(activity);
        System.out.println("legacy GDPR consent " + PlayerConsent.getInstance().getLegacyConsent());

        section("13. Device health monitor");
        LoremAndroidMonitor monitor = LoremAndroidMonitor.createMonitor(activity);
        // A sticky broadcast, so a receiver that registers later still gets it; EXTRA_TEMPERATURE
        // is in tenths of a degree Celsius, so 315 is 31.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // The flag on the power manager is set first, because the broadcast only signals a change
        // and a receiver reads the mode from PowerManager.
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        monitor.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Delivers the queued broadcasts to the monitor before its metrics are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("metrics " + java.util.Arrays.toString(monitor.getMetrics()));

        section("14. Device name and device facts (deviceinfo)");
        // A second device facts reader from another library, printed next to section 7's values so
        // the two can be compared.
        DeviceInfoRetriever retriever = new DeviceInfoRetriever();
        System.out.println("device name " + PlatformPlayer.getDeviceName() + ", version " + retriever.getAppVersionCode(activity)
                + ", language " + retriever.getLanguageCode() + ", region " + retriever.getRegionCode()
                + ", UTC offset " + retriever.getRegionTimezone() + ", SDK " + retriever.getSystemSdkInt());

        section("15. Analytics");
        // The analytics upload server takes the gzip batches; the client's URL setting points at it.
        server.route("/api/v2/applications/", 200, "");
        TopazClient.setTestUrl(server.url() + "/api/v2/applications/%s/uploads");
        // -1 means the session-closed callback has not run; the wait after the app goes to the
        // background checks for a value of 0 or more.
        double[] closedAfter = {-1};
        IAnalyticsUnityAndroidCallbackBridge bridge = length -> {
            System.out.println("[Unity] OnSessionClosed(" + length + ")");
            closedAfter[0] = length;
        };
        AnalyticsWrapper.Init(activity, false, "tennis-topaz", "account-7", "6a3e-first-install", "b81f-install",
                "2021-06-01T10:15:00Z", "1.0", "1", false, bridge, "adjust-app");
        // A thread-safe list, because listeners may be called on other threads while the main
        // thread reads the list.
        List<String> posted = new CopyOnWriteArrayList<>();
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                posted.add(name + parameters);
            }
        });
        // Keys and values are parallel arrays whose length is given as 2, and the hint value is
        // empty; with no session yet the event is queued under "pending_events" in the "Analytics"
        // preferences.
        AnalyticsWrapper.LogEvent("tutorial_started", new String[]{"step", "hint"}, new String[]{"1", ""}, 2, false);
        System.out.println("no session yet, queued: " + app.getSharedPreferences("Analytics", 0).getString("pending_events", ""));
        // The app comes to the foreground: the process lifecycle that ProcessLifecycleOwner reports on a device.
        shadowOf(Looper.getMainLooper()).idle();
        // ProcessLifecycleOwner's lifecycle is a LifecycleRegistry, so the host can drive the
        // process foreground and background by hand.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // The foreground event posted by the client is the sign the session has started and the
        // queued event can be sent.
        await(() -> posted.toString().contains("AppEnteredForeground"));
        AnalyticsWrapper.SetExtraData(Map.of("league", "gold"));
        AnalyticsWrapper.SetHeader(Map.of("club", "7"));
        AnalyticsWrapper.AddHeaderModifier("country", "br");
        AnalyticsWrapper.LogEvent("match_won", Map.of("score", "6-4"), false);
        // The same once-only event is logged twice, so the posted list shows whether the second
        // call was dropped.
        AnalyticsWrapper.LogEvent("first_win", Map.of(), true);
        AnalyticsWrapper.LogEvent("first_win", Map.of(), true);
        AnalyticsWrapper.TrackScreen("lobby");
        System.out.println("posted: " + posted);
        AnalyticsWrapper.TriggerAllEventsUpload();
        // Exactly one upload is expected after the manual trigger; with prefix matching, later
        // sections read this same request log.
        await(() -> server.requests("/api/v2/applications/").size() == 1);
        RecordingServer.Request upload = server.requests("/api/v2/applications/").get(0);
        System.out.println("upload " + upload.method + " " + upload.path + " x-app-id=" + upload.headers.get("x-app-id")
                + " x-install-id=" + upload.headers.get("x-install-id") + " x-client-version=" + upload.headers.get("x-client-version")
                + " content-encoding=" + upload.headers.get("content-encoding") + "\n  " + upload.body);
        // Logging UPLOAD_THRESHOLD events makes the client upload by itself, without a trigger.
        for (int rally = 1; rally <= TopazClient.UPLOAD_THRESHOLD; rally++) {
            AnalyticsWrapper.LogEvent("rally", Map.of("shots", String.valueOf(rally)), false);
        }
        await(() -> server.requests("/api/v2/applications/").size() == 2);
        // Records are counted by splitting the body on "\"type\":", for example three occurrences
        // give four parts and so three records.
        System.out.println("the client's own batch after " + TopazClient.UPLOAD_THRESHOLD + " events: "
                + (server.requests("/api/v2/applications/").get(1).body.split("\"type\":").length - 1) + " records");
        // The route is replaced with a 503 answer, so the next upload fails and its records are
        // kept for a later upload.
        server.route("/api/v2/applications/", 503, "");
        AnalyticsWrapper.LogEvent("offline_match", Map.of("score", "7-5"), false);
        AnalyticsWrapper.TriggerAllEventsUpload();
        await(() -> server.requests("/api/v2/applications/").size() == 3);
        System.out.println("server answered 503: the records stay for the next upload");
        // Restored to 200 before the app goes to the background, so the upload made when the
        // session closes succeeds.
        server.route("/api/v2/applications/", 200, "");
        // The app goes to the background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Waits for both the game's session-closed callback and the fourth upload, because closing
        // the session does both.
        await(() -> closedAfter[0] >= 0 && server.requests("/api/v2/applications/").size() == 4);
        System.out.println("upload at session close: " + server.requests("/api/v2/applications/").get(3).body);
        System.out.println("GetSessionCount() = " + AnalyticsWrapper.GetSessionCount() + ", IsFirstRun() = " + AnalyticsWrapper.IsFirstRun()
                + ", first-install id " + AnalyticsWrapper.instance.getFIU());
        // Returning to the foreground starts a second session; the wait ends when the count
        // reaches 2.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        await(() -> AnalyticsWrapper.GetSessionCount() == 2);
        System.out.println("back in the foreground: GetSessionCount() = " + AnalyticsWrapper.GetSessionCount());
        section("16. Remote config");
        // The game's config: passive, A/B tests off; the game pushes its data.
        RemoteConfigWrapper.Init(activity, false);
        RemoteConfig game = RemoteConfigWrapper.instance;
        System.out.println("Init: A/B test manager " + game.getABTestManager());
        // Defaults fix each key's type: an Integer for serveSpeed and a String[] for modes, which
        // the typed getData calls below rely on.
        game.defineDefaultValue("serveSpeed", 120);
        game.defineDefaultValue("modes", new String[]{"classic"});
        RemoteConfigWrapper.SetData("{\"serveSpeed\":135,\"modes\":[\"classic\",\"tour\"]}");
        // SetData is applied asynchronously, so the wait ends when serveSpeed reads 135.
        await(() -> game.<Integer>getData("serveSpeed") == 135);
        System.out.println("pushed config: serveSpeed " + game.getData("serveSpeed") + ", modes "
                + String.join(",", game.<String[]>getData("modes")) + ", stored " + app.getSharedPreferences(
                "com.eldatec.libs.remoteconfig", 0).getAll().keySet() + ", has 'tiebreak' " + game.hasDefaultValue("tiebreak"));
        try {
            // tiebreak has no default, so getData throws DefaultValueNotDefinedException and the
            // catch prints it.
            game.getData("tiebreak");
        } catch (DefaultValueNotDefinedException undefined) {
            System.out.println("getData(tiebreak) throws " + undefined);
        }
        // A config that fetches on start, with A/B tests; events go to the host's analytics.
        RemoteConfigUrl.REMOTE_CONFIG_PRODUCTION_URL = server.url();
        SegXPExposedNotifier.SEGXP_PRODUCTION_URL = server.url();
        server.route("/config", 200, "{\"serveSpeed\":150,\"TFGABTests\":{\"tests\":[{\"name\":\"court_v2\",\"version\":3,"
                + "\"group\":\"b\",\"isSegxpExperiment\":true}]},\"SegXPTracking\":{\"trackingKey\":\"cohort\",\"trackingValue\":\"c-9\"}}")
                .route("/api/v1/experiments/trackings", 200, "{}");
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                if (name.equals("ABTestAttribution")) {
                    System.out.println("[analytics] " + name + " " + parameters);
                }
            }
        });
        boolean[] handled = new boolean[1];
        // Update interval 1, the host's analytics as receiver of A/B test events, and a listener
        // that records whether the A/B tests were handled.
        RemoteConfig online = RemoteConfig.init(activity).withUpdateInterval(1L).withAnalyticsManager(AnalyticsWrapper.instance)
                .withABTestListener(success -> handled[0] = success).build();
        online.defineDefaultValue("serveSpeed", 120);
        // A/B test updates are disallowed before onStart; the fetch below still returns the test
        // list.
        online.getABTestManager().setUpdatesAllowed(false);
        online.onStart();
        // The prefix "/api/v1/experiments" also matches "/api/v1/experiments/trackings", so this
        // wait counts the tracking call.
        await(() -> handled[0] && server.requests("/api/v1/experiments").size() == 1);
        for (RecordingServer.Request fetch : server.requests("/config")) {
            // Prints each query from "&fiu=" onwards; if that parameter were missing, indexOf
            // would return -1 and substring would throw.
            System.out.println("config server got: " + fetch.method + " ..." + fetch.query.substring(fetch.query.indexOf("&fiu=")));
        }
        // createHeader is reached through the AnalyticsManager cast; court_v2 appears in it once
        // the A/B test attribution has been applied.
        System.out.println("fetched serveSpeed " + online.getData("serveSpeed") + ", joined " + online.getABTestManager().getTests()
                + ", analytics header court_v2=" + ((AnalyticsManager) AnalyticsWrapper.instance).createHeader().get("court_v2") + "; experiments server got: " + server.requests("/api/v1/experiments").get(0).body);
        section("17. Google sign-in");
        java.util.List<String> signInResults = new java.util.ArrayList<>();
        // The proxy records each callback name so the wait below can end at the first result, and
        // prints the arguments the game would receive.
        IGoogleSignInCallback signInCallback = (IGoogleSignInCallback) Proxy.newProxyInstance(
                IGoogleSignInCallback.class.getClassLoader(), new Class<?>[]{IGoogleSignInCallback.class},
                (proxy, method, args) -> {
                    signInResults.add(method.getName());
                    System.out.println("[Unity] " + method.getName() + (args == null ? "()" : java.util.Arrays.toString(args)));
                    return null;
                });
        // The web client id is read from the manifest; isAvailable is printed next to initialize's
        // result.
        System.out.println("initialize (web client id from the manifest): "
                + GoogleSignInUnityBridge.initialize(activity, signInCallback) + ", available " + GoogleSignInUnityBridge.isAvailable());
        System.out.println("signIn started: " + GoogleSignInUnityBridge.signIn());
        // The sign-in result arrives through the callback, so the wait ends when any callback has
        // been recorded.
        await(() -> !signInResults.isEmpty());
        System.out.println("signed in " + GoogleSignInUnityBridge.isSignedIn() + ", google id " + GoogleSignInUnityBridge.getGoogleId()
                + ", id token " + GoogleSignInUnityBridge.getIdToken());
        System.out.println("signOut: " + GoogleSignInUnityBridge.signOut());

        section("18. Age assurance");
        // The game's calls go to the bridge; its events reach the analytics of section 15 through PlatformAnalyticsAdapter.
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                System.out.println("[analytics] " + name + " " + new java.util.TreeMap<>(parameters));
            }
        });
        AgeAssuranceServer.setUrl(server.url());
        // Config enables age assurance for two regions with a child age limit of 18, and the
        // geolocation answer falls in one of them, US-TX.
        server.route("/v1/config", 200, "{\"enabled\":true,\"regions\":[\"US-TX\",\"US-UT\"],\"childAgeLimit\":18}");
        server.route("/v1/geolocation", 200, "{\"countryCode\":\"US\",\"regionCode\":\"US-TX\"}");
        // Two environments are tried in turn, each followed by its availability, so the output
        // shows how the environment argument changes it.
        System.out.println("initialize(tennis, arcade): " + AgeAssuranceUnityBridge.initialize("tennis", "arcade") + ", available "
                + AgeAssuranceUnityBridge.isAgeVerificationAvailable() + "; initialize(tennis, production): "
                + AgeAssuranceUnityBridge.initialize("tennis", "production") + ", available " + AgeAssuranceUnityBridge.isAgeVerificationAvailable());
        AgeAssuranceUnityBridge.setPlayerId("p-1");
        java.util.List<String> ageResults = new CopyOnWriteArrayList<>();
        IAgeAssuranceCallback ageCallback = (IAgeAssuranceCallback) Proxy.newProxyInstance(
                IAgeAssuranceCallback.class.getClassLoader(), new Class<?>[]{IAgeAssuranceCallback.class},
                (proxy, method, args) -> ageResults.add("[Unity] " + method.getName() + java.util.Arrays.toString(args)));
        AgeAssuranceUnityBridge.requestAgeSignals(activity, ageCallback);
        // First request with no Play Store package installed; exactly one callback is expected.
        await(() -> ageResults.size() == 1);
        System.out.println(ageResults.get(0) + " (no Play Store on this host)");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // Installing the "com.android.vending" package is what makes the next request go to the
        // age signals manager.
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // A static result that the age signals factory returns to the next request.
        AgeSignalsManagerFactory.accountSignals = new AgeSignalsResult(1, 13, 15);
        AgeAssuranceUnityBridge.requestAgeSignals(activity, ageCallback);
        await(() -> ageResults.size() == 2);
        System.out.println(ageResults.get(1) + " (Play Store with a supervised account, 13-15)");
        System.out.println("verification " + AgeAssuranceUnityBridge.getVerificationStatus() + ", resolution "
                + AgeAssuranceUnityBridge.getResolutionStatus() + ", ages " + AgeAssuranceUnityBridge.getAgeLower() + "-"
                + AgeAssuranceUnityBridge.getAgeUpper() + ", child " + AgeAssuranceUnityBridge.isChild());
        // The prefix "/v1/" collects both the config and geolocation requests made above.
        System.out.println("servers got: " + server.requests("/v1/"));
        AgeAssuranceUnityBridge.openSettings(activity);
        System.out.println("openSettings opened " + shadowOf(app).getNextStartedActivity());
        // Compares what the two ad id hooks return with what getOriginalId reads from an Info
        // built here.
        System.out.println("ad id hooks: id " + AdIdSwapperKt.interceptGetId() + ", limited tracking "
                + AdIdSwapperKt.interceptIsLimitAdTrackingEnabled() + "; bypass reads the real id "
                + AdIdSwapperKt.getOriginalId(new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false)));

        section("19. Purchases");
        // The receipt verifier and consume servers: routes on the recording server, answering as a billing service that
        // takes no payment; the code's URL settings point at them. Analytics (section 15) and the platform headers
        // (section 10) are set, as the game sets them before the store.
        server.route("/v4/receipts/google", 422, "{\"message\":\"Receipt not verified\",\"description\":\"no payment taken\"}");
        server.route("/v1/google/purchase/consume", 422, "{\"Err\":\"no payment taken\"}");
        ReceiptVerifier.serverAddressSetting = server.url();
        // The base URL keeps a trailing slash, so the relative paths of the consume calls are
        // joined after it.
        com.beltatia.platform.services.purchases.google.consumer.ServiceFactory.baseUrl = server.url() + "/";
        // Play Billing's own delivery logs, which this host has no transport for, are left out.
        BILLING_TRANSPORT_LOG.setLevel(java.util.logging.Level.OFF);
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                if (name.startsWith("purchases:")) {
                    System.out.println("[analytics] " + name + " " + new java.util.TreeMap<>(parameters));
                }
            }
        });
        // Messages already received are counted, so the waits below look only at messages sent
        // after this point.
        int heard = UnityPlayer.messages.size();
        // Product ids, the consumable ids, subscription ids, extra headers, a flag and the
        // first-install id; the wait ends at the first new message to the game.
        UnityPurchasesWrapper.initWithGoogle(activity, new String[]{"coins_100", "vip_month"}, new String[]{"coins_100"},
                new String[]{"tennis_vip"}, Map.of("club", "7"), false, "6a3e-first-install");
        await(() -> UnityPlayer.messages.size() > heard);
        // Sets a custom payload for coins_100 and a custom player id before the purchase calls
        // below.
        UnityPurchasesWrapper.setCustomPayload(Map.of("__wildlife_platform_productid", "gp-coins"), "coins_100");
        UnityPurchasesWrapper.setCustomPlayerId("p-1");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        UnityPurchasesWrapper.buySubscription(activity, "vip_month", "shop", null);
        UnityPurchasesWrapper.requestProducts();
        UnityPurchasesWrapper.requestNewProducts(new String[]{"gems_50"}, new String[]{"gems_50"});
        UnityPurchasesWrapper.restorePurchases();
        UnityPurchasesWrapper.finishTransaction("coins_100", true);
        // Waits until one of the new messages names "onProductsUpdateFailed"; index 1 of each
        // message holds the name this filter compares.
        await(() -> UnityPlayer.messages.stream().skip(heard).anyMatch(message -> message[1].equals("onProductsUpdateFailed")));
        System.out.println("Google Play: country code '" + UnityPurchasesWrapper.getCountryCode() + "', products '"
                + UnityPurchasesWrapper.getProductsList() + "', store url '" + UnityPurchasesWrapper.getStoreUrl()
                + "'; no purchase reached the verifier and consume servers: "
                + server.requests("/v4/receipts/google").size() + " and " + server.requests("/v1/google").size() + " requests");
        // A build for a Flexion channel: the Flexion store stand-in starts, sells nothing and takes no payment.
        UnityPurchasesWrapper.INSTANCE.setInstance$core_release(null);
        int heardFlexion = UnityPlayer.messages.size();
        UnityPurchasesWrapper.initWithFlexion(activity, new String[]{"coins_100"}, false, "6a3e-first-install");
        UnityPurchasesWrapper.buyProduct(activity, "coins_100", "shop");
        // The init and the purchase attempt are expected to send at least two messages between
        // them.
        await(() -> UnityPlayer.messages.size() >= heardFlexion + 2);
        System.out.println("Flexion: store url '" + UnityPurchasesWrapper.getStoreUrl() + "', products '" + UnityPurchasesWrapper.getProductsList() + "'");

        section("20. Older analytics stack");
        // The older libraries' bridge builds their AnalyticsManager on the process's one Topaz client, whose uploads go to the
        // analytics upload server through its URL setting.
        server.route("/api/v2/applications/", 200, "");
        // The test URL is set again, because this stack builds its AnalyticsManager on the same
        // process-wide Topaz client.
        TopazClient.setTestUrl(server.url() + "/api/v2/applications/%s/uploads");
        // A plain activity given to the older analytics; its pause, stop and restart below drive
        // that stack's sessions.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.Init(screen.get(), false);
        com.eldatec.libs.analytics.AnalyticsManager older = com.eldatec.libs.analytics.unity.AnalyticsWrapper.instance;
        List<String> olderPosted = new CopyOnWriteArrayList<>();
        older.addListener(new com.eldatec.libs.analytics.AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                olderPosted.add(name + parameters);
            }
        });
        // Sent before any session has started, so it waits in "pending_events" like the event
        // queued in section 15.
        older.sendEvent("lesson_started", Map.of("coach", "ana"));
        System.out.println("no session yet, queued: " + app.getSharedPreferences("Analytics", 0).getString("pending_events", ""));
        await(() -> olderPosted.toString().contains("AppEnteredForeground"));
        older.addHeaderModifier("club", "12");
        // The modifier adds league=gold to every event sent after it; the upload check below looks
        // for it in the body.
        older.addEventModifier((name, parameters) -> parameters.put("league", "gold"));
        older.sendEvent("lesson_done", Map.of("stars", "3", "hint", ""));
        // Both results are printed, so the output shows whether the second call was refused.
        System.out.println("sendEventOnce(first_lesson): " + older.sendEventOnce("first_lesson") + ", again: " + older.sendEventOnce("first_lesson"));
        // Granting consent adds a consent record, which the body check below looks for as
        // "UserDataConsent".
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.gdprHelper.setConsentStatus(
                com.beltatia.platform.core.playerconsent.PlayerConsent.ConsentStatus.Granted);
        System.out.println("posted: " + olderPosted);
        // The current request count is the index of the next upload, so body reads exactly the
        // request this trigger causes.
        int uploads = server.requests("/api/v2/applications/").size();
        older.triggerAllEventsUpload();
        await(() -> server.requests("/api/v2/applications/").size() > uploads);
        String body = server.requests("/api/v2/applications/").get(uploads).body;
        System.out.println("upload on request: lesson_done " + body.contains("\"name\":\"lesson_done\"") + ", league added "
                + body.contains("\"league\":\"gold\"") + ", UserDataConsent " + body.contains("UserDataConsent"));
        // The header object, parsed with Gson, shows this stack's upload triggers next to the
        // country set by the game in section 15.
        com.google.gson.JsonObject sent = com.google.gson.JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("header");
        System.out.println("its header: club " + sent.get("club") + " and triggers " + sent.get("eventCountThreshold") + "/"
                + sent.get("uploadInterval") + " (the older stack's), country " + sent.get("country") + " (the game's, section 15)");
        // A 300 ms upload interval, so the single event below is uploaded without a trigger; the
        // interval is set back to 0 once that upload is seen.
        older.periodicUploadInterval(300L);
        older.sendEvent("drill", Map.of("shots", "40"));
        await(() -> server.requests("/api/v2/applications/").size() > uploads + 1);
        System.out.println("upload 300 ms after a record: " + server.requests("/api/v2/applications/").get(uploads + 1).body.contains("drill"));
        older.periodicUploadInterval(0L);
        // The game goes to the background, and comes back.
        screen.pause().stop();
        SharedPreferences played = app.getSharedPreferences("TopazTotalTimePlayedTracker", 0);
        System.out.println("time played after a session: " + played.getLong("TOTAL_TIMED_PLAYED_KEY", 0L) + " ms");
        older.sendEvent("rematch_offer");
        // Reads the entry before the newest one in the posted list, along with what is queued
        // while the app is in the background.
        System.out.println("in the background: " + olderPosted.get(olderPosted.size() - 2) + ", queued " + app.getSharedPreferences("Analytics", 0).getString("pending_events", ""));
        screen.restart().resume();
        // "(empty)" is only the default used when the key is absent, so it is printed after the
        // flush removes the queue.
        System.out.println("foreground again, queue flushed: " + app.getSharedPreferences("Analytics", 0).getString("pending_events", "(empty)"));
        // A 100 ms session on the real clock, so the total time played should grow by about 100
        // ms.
        Thread.sleep(100);
        screen.pause().stop();
        System.out.println("time played after a second session of 100 ms: " + played.getLong("TOTAL_TIMED_PLAYED_KEY", 0L) + " ms");
        screen.restart().resume();
        System.out.println("facts: first run " + com.eldatec.libs.analytics.AnalyticsInfoRetriever.isFirstRun(app) + ", first-install id "
                + com.eldatec.libs.analytics.AnalyticsInfoRetriever.getFirstInstallId(app) + ", activation date "
                + com.eldatec.libs.analytics.AnalyticsInfoRetriever.getActivationDate(app) + ", sessions "
                + com.eldatec.libs.analytics.AnalyticsInfoRetriever.getSessionCount(app));

        section("21. Older remote config stack");
        // The game's config: passive, A/B tests off; the game pushes its data.
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.Init(activity, false);
        com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper.Init(activity, false);
        com.eldatec.libs.remoteconfig.RemoteConfig pushed = com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper.instance;
        pushed.defineDefaultValue("rallyLength", 8);
        pushed.defineDefaultValue("courts", new String[]{"clay"});
        // ballSpeed is not in the data pushed below, so getData returns its float default.
        pushed.defineDefaultValue("ballSpeed", 1.5f);
        com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper.SetData("{\"rallyLength\":12,\"courts\":[\"clay\",\"grass\"]}");
        System.out.println("SetData: rallyLength " + pushed.getData("rallyLength") + ", courts " + String.join(",", pushed.<String[]>getData("courts"))
                + ", ballSpeed (default) " + pushed.getData("ballSpeed"));
        // A config that downloads from the config server, with A/B tests whose attribution goes to the older analytics.
        com.eldatec.libs.remoteconfig.RemoteConfigUrl.REMOTE_CONFIG_PRODUCTION_URL = server.url();
        server.route("/config", 200, "{\"rallyLength\":15,\"TFGABTests\":{\"tests\":[{\"name\":\"net_v2\",\"version\":4,\"group\":\"a\"}]}}");
        com.eldatec.libs.analytics.AnalyticsManager olderAnalytics = com.eldatec.libs.analytics.unity.AnalyticsWrapper.instance;
        olderAnalytics.addListener(new com.eldatec.libs.analytics.AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                if (name.equals("ABTestAttribution")) {
                    System.out.println("[analytics] " + name + new java.util.TreeMap<>(parameters));
                }
            }
        });
        boolean[] testsHandled = new boolean[1];
        // Built like the section 16 config, but with the older analytics receiving the A/B test
        // attribution.
        com.eldatec.libs.remoteconfig.RemoteConfig downloaded = com.eldatec.libs.remoteconfig.RemoteConfig.init(activity).withUpdateInterval(1L)
                .withAnalyticsManager(olderAnalytics).withABTestListener(success -> testsHandled[0] = success).build();
        downloaded.defineDefaultValue("rallyLength", 8);
        downloaded.getABTestManager().setUpdatesAllowed(false);
        // Earlier requests to "/config" are counted, so only the fetches from forceUpdate are
        // printed.
        int fetches = server.requests("/config").size();
        downloaded.forceUpdate();
        await(() -> testsHandled[0]);
        for (RecordingServer.Request fetch : server.requests("/config").subList(fetches, server.requests("/config").size())) {
            // Prints each query from "&fresh_install=" onwards; it throws if that parameter is
            // missing.
            System.out.println("config server got: " + fetch.method + " ..." + fetch.query.substring(fetch.query.indexOf("&fresh_install=")));
        }
        // The upload triggered below is read at this index, and its header should now hold net_v2.
        int sentUploads = server.requests("/api/v2/applications/").size();
        olderAnalytics.triggerAllEventsUpload();
        await(() -> server.requests("/api/v2/applications/").size() > sentUploads);
        System.out.println("downloaded rallyLength " + downloaded.getData("rallyLength") + ", joined " + downloaded.getABTestManager().getTests()
                + ", uploaded header net_v2 = " + com.google.gson.JsonParser.parseString(server.requests("/api/v2/applications/").get(sentUploads).body)
                .getAsJsonObject().getAsJsonObject("header").get("net_v2"));
        section("22. Notifications");
        // The game asks for its device token before Firebase has started: the retriever only warns.
        DeviceTokenRetriever tokens = DeviceTokenRetriever.getDeviceTokenRetrieverImpl(app);
        tokens.setTokenRetrievedCallback(token -> System.out.println("[game] device token " + token));
        tokens.updateDeviceToken();
        // Reads the first "Notifications" log entry; it throws if nothing was logged under that
        // tag.
        System.out.println("token before Firebase starts: " + ShadowLog.getLogsForTag("Notifications").get(0).msg);
        // From here on this device has Play services, holding the token of DevicePlayServices. Firebase starts with plain test
        // values; its network is online (validated); this host has no startup provider, so the start initialises WorkManager
        // (in this process, whose name is not the package's); the push server is a route on the recording server, through
        // NotificationApi's URL setting.
        DevicePlayServices.install(app);
        // Firebase needs the application id, project id, API key and sender id; the same sender id
        // is passed to NotificationWrapper.Init and appears in the push message's sender.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("tennis-test").setApiKey("test-api-key").setGcmSenderId("1234567890").build());
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        // A network with the validated capability is attached to the active network, so code that
        // checks connectivity sees the device online.
        android.net.NetworkCapabilities validated = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // The default process name is set to the process's own name, so WorkManager runs work in
        // this process.
        WorkManager.initialize(app, new androidx.work.Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        // The push server answers 201 on every "/push/" path, so the wait checks below look only
        // at which paths were requested.
        server.route("/push/", 201, "{}");
        NotificationApi.PRODUCTION_URL = server.url() + "/push/";
        // Both wrappers are started again before NotificationWrapper.Init, so notification events
        // reach the older analytics that the listener below watches.
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.Init(activity, false);
        com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper.Init(activity, false);
        List<String> notificationEvents = new CopyOnWriteArrayList<>();
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.instance.addListener(new com.eldatec.libs.analytics.AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                if (name.contains("Notification")) {
                    // The name prefix is stripped and the parameters are copied into a TreeMap,
                    // which sorts keys so each printed event has a stable order.
                    notificationEvents.add(name.replace("catalog.libs.notifications.", "") + new java.util.TreeMap<>(parameters));
                }
            }
        });
        // App name "tennis" appears later in the push server's paths "/push/apps/tennis/...".
        NotificationWrapper.Init(activity, "tennis", "1234567890", false);
        android.app.NotificationManager shade = app.getSystemService(android.app.NotificationManager.class);
        System.out.println("Init: HasPermission " + NotificationWrapper.HasPermission());
        // Notifications are turned off first, so RequestPermission has something to ask for and
        // starts an activity.
        shadowOf(shade).setNotificationsEnabled(false);
        NotificationWrapper.RequestPermission();
        Intent ask = shadowOf(app).getNextStartedActivity();
        System.out.println("notifications off: HasPermission " + NotificationWrapper.HasPermission() + ", RequestPermission opens "
                + ask.getComponent().getShortClassName() + " " + java.util.Arrays.toString(ask.getStringArrayExtra("permissions")));
        // Builds the permission activity with the intent just started; notifications are enabled
        // before the result is delivered, so HasPermission then reads true.
        GetPermissionsActivity asking = Robolectric.buildActivity(GetPermissionsActivity.class, ask).setup().get();
        shadowOf(shade).setNotificationsEnabled(true);
        // Request code 1 with every permission granted, as the system would answer when the user
        // allows.
        asking.onRequestPermissionsResult(1, ask.getStringArrayExtra("permissions"), new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("the user allows: HasPermission " + NotificationWrapper.HasPermission() + ", the manager heard "
                + ShadowLog.getLogsForTag("permission_request").get(0).msg);

        // Local notifications: each call schedules an alarm; when it fires, the receiver has the display service post it.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Six notifications with delays of 60, 120, 30, 40, 90 and 45 seconds, so the wait below
        // expects six alarms.
        NotificationWrapper.DisplayLater("rematch", "Your rival wants a rematch", 60);
        NotificationWrapper.DisplayLater("coach", "Coach Ana", "Time to practise your serve", 120);
        NotificationWrapper.DisplayLaterWithCustomNotification("{\"tag\":\"chest\",\"delayInSeconds\":30,\"title\":\"Chest ready\","
                + "\"description\":\"Open it now\",\"titleColor\":\"#FFFFFF\",\"descriptionColor\":\"#FFD700\",\"backgroundImage\":\"chest_bg\","
                + "\"backgroundIcon\":\"starburst\",\"notificationIcon\":\"chest\"}");
        NotificationWrapper.DisplayLaterWithIconTextNotification("{\"tag\":\"league\",\"delayInSeconds\":40,\"titleText\":\"League\","
                + "\"titleTextSize\":14,\"titleTextColor\":\"#FFFFFF\",\"descriptionText\":\"You moved up\",\"descriptionTextSize\":12,"
                + "\"descriptionTextColor\":\"#CCCCCC\",\"iconRightText\":\"+3\",\"iconRightTextSize\":10,\"iconRightTextColor\":\"#00FF00\","
                + "\"backgroundBack\":\"league_bg\",\"iconLeft\":\"shield\",\"iconRight\":\"arrow\"}");
        // The picture URL is served from this route; the text body carries the bitmap bytes
        // unchanged.
        server.route("/img/", 200, bitmapFile());
        NotificationWrapper.DisplayLaterWithUrlPicture("cup", "Cup final", "Tonight at 8", 90, server.url() + "/img/cup.bmp", "The cup", "Win it");
        NotificationWrapper.DisplayLaterWithLocalPicture("trophy", "New trophy", "Polish it", 45, "ic_info_outline_white_18dp", "Trophy", "Shiny");
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 6);
        // The display service is created once, and runDisplayWork calls it for each alarm.
        NotificationDisplayService display = Robolectric.setupService(NotificationDisplayService.class);
        List<ShadowAlarmManager.ScheduledAlarm> due = new java.util.ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        // sort(null) uses the scheduled alarms' natural ordering, and each alarm is fired in that
        // order.
        due.sort(null);
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Seconds until the alarm, rounded; for example 59,970 ms gives 60.
            System.out.println("alarm in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s: "
                    + NotificationInfo.fromIntent(fired, app).getCode());
            // Firing sends the alarm's PendingIntent; the display service's job is then run by
            // hand because this host's scheduler never runs it.
            shadowOf(alarms).fireAlarm(alarm);
            runDisplayWork(display, fired);
        }
        for (StatusBarNotification shown : shade.getActiveNotifications()) {
            System.out.println("posted: " + describe(shown.getNotification()));
        }
        System.out.println("server sent the picture: " + server.requests("/img/"));
        // Retention notifications come from the game's TFGNotifications config.
        com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"retentionTitle\":\"We miss you\","
                + "\"retentionDays\":[2],\"retentionMessages\":[\"Your racket is waiting\"]}}");
        await(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm retention = shadowOf(alarms).getScheduledAlarms().get(0);
        // Days until the alarm, rounded; for example 172,800,000 ms divided by 86,400,000 ms gives
        // 2.
        System.out.println("retention alarm in " + Math.round((retention.getTriggerAtMs() - System.currentTimeMillis()) / 86_400_000.0)
                + " days: " + describe(NotificationInfo.fromIntent(shadowOf(retention.operation).getSavedIntent(), app)));

        // Tap and dismiss: the tap opens the game with the notification's info; both reach analytics.
        Notification coach = shade.getActiveNotifications()[0].getNotification();
        for (StatusBarNotification shown : shade.getActiveNotifications()) {
            coach = shown.getId() == "coach".hashCode() ? shown.getNotification() : coach;
        }
        // Sending the content intent starts NotificationActivity, which is built with that intent
        // and then starts the game with the notification's info.
        coach.contentIntent.send();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent toGame = shadowOf(app).getNextStartedActivity();
        System.out.println("tap opens " + toGame.getComponent().getShortClassName() + " with "
                + NotificationInfo.fromIntent(toGame, app).getCode());
        // The delete intent stands for dismissing the notification; the wait ends when the
        // dismissal reaches analytics.
        coach.deleteIntent.send();
        await(() -> notificationEvents.stream().anyMatch(event -> event.startsWith("NotificationDismissed")));
        for (String event : notificationEvents) {
            System.out.println("[analytics] " + event);
        }
        NotificationWrapper.Clear();
        // Clear removes both the posted notifications and the pending alarms, so the wait checks
        // both.
        await(() -> shade.getActiveNotifications().length == 0 && shadowOf(alarms).getScheduledAlarms().isEmpty());
        System.out.println("Clear: posted " + shade.getActiveNotifications().length + ", alarms " + shadowOf(alarms).getScheduledAlarms().size());

        // Push: Firebase hands the service its token and messages; EnablePush registers the token through FcmWorker.
        FcmMessageListenerService fcm = Robolectric.setupService(FcmMessageListenerService.class);
        // Gives the service the same token that DevicePlayServices holds, as Firebase would on a
        // new token.
        fcm.onNewToken(DevicePlayServices.TOKEN);
        NotificationWrapper.EnablePush("player-7", new String[]{"marketing"});
        // EnablePush registers the token; its request goes to the notifiers path under the app
        // name "tennis".
        await(() -> !server.requests("/push/apps/tennis/notifiers/").isEmpty());
        System.out.println("push server got: " + server.requests("/push/apps/tennis/notifiers/").get(0));
        await(() -> notificationEvents.stream().anyMatch(event -> event.startsWith("NotificationToken")));
        fcm.onMessageReceived(new RemoteMessage.Builder("1234567890@fcm.googleapis.com").addData("title", "Match ready")
                .addData("body", "Your opponent is online").addData("jobId", "camp-9").build());
        shadowOf(Looper.getMainLooper()).idle();
        // The display work is run with the application's most recent broadcast, which the received
        // message causes.
        runDisplayWork(display, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1));
        System.out.println("push posted: " + describe(shade.getActiveNotifications()[0].getNotification()));
        NotificationWrapper.SendPush("player-9", "rematch_request", Map.of("from", "player-7"));
        await(() -> !server.requests("/push/apps/tennis/users/").isEmpty());
        System.out.println("push server got: " + server.requests("/push/apps/tennis/users/").get(0));
        // The last two analytics events; subList throws if fewer than two have been recorded.
        System.out.println("analytics: " + notificationEvents.subList(notificationEvents.size() - 2, notificationEvents.size()));

        // The device token for the game, now that Firebase has started.
        tokens.updateDeviceToken();
        shadowOf(Looper.getMainLooper()).idle();

        section("23. Ads: initialize");
        // The ads configuration API on the recording server, through its URL setting: a plain MAX config whose ad unit ids
        // `<net>:<cpm>` the MAX stand-in fills. The ads SDK reports through the game's (older) analytics, up since section 20.
        // Sections 24-29 play on the SDK that this section starts, and read what the game hears from adsGame.
        ConfigurationManager.productionURL = server.url() + "/v1/configurations";
        // Placements: menu capped at 5 a day, idle after 30 s, resume after at least 1 s in the
        // background; the "off" banner placement is disabled, and offline bypass has a 1 s grace
        // period.
        server.route("/v1/configurations", 200, "{\"configurations\":{\"ads-sdk\":{\"mediation\":\"MAX\",\"logLevel\":\"INFO\","
                + "\"maxConfig\":{\"sdkKey\":\"key\",\"interstitialAdUnits\":[{\"adUnitId\":\"Vungle:12.5\"}],"
                + "\"rewardedAdUnits\":[{\"adUnitId\":\"Unity:20\"}],\"bannerAdUnits\":[{\"adUnitId\":\"Meta:3\"}]},"
                + "\"highValueAdConfig\":{\"minRevenueUsd\":0.015},"
                + "\"offlineBypassConfig\":{\"enabled\":true,\"graceSeconds\":1,\"internetOnly\":true,\"showBlockingPopup\":false},"
                + "\"interstitialPlacementConfigs\":{\"menu\":{\"maxImpressionsPerDay\":5,\"maxImpressionsPerDayEnabled\":true,"
                + "\"minIntervalBetweenImpressions\":0},\"idle\":{\"triggerWhenIdle\":true,\"idleSeconds\":30,\"minIntervalBetweenImpressions\":0},"
                + "\"resume\":{\"triggerWhenBackFromBackground\":true,\"minTimeOnBackground\":1,\"minIntervalBetweenImpressions\":0}},"
                + "\"bannerPlacementConfigs\":{\"off\":{\"enabled\":false}}}}}");
        List<String> adsGame = new CopyOnWriteArrayList<>();
        List<String> adsEvents = new CopyOnWriteArrayList<>();
        List<Map<String, String>> adsParameters = new CopyOnWriteArrayList<>();
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.instance.addListener(new com.eldatec.libs.analytics.AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                if (name.startsWith("ads:")) {
                    adsEvents.add(name);
                    adsParameters.add(parameters);
                }
            }
        });
        // The SDK reads the current activity from UnityPlayer, so it is set before initialize.
        UnityPlayer.currentActivity = activity;
        LifecycleRegistry adsProcess = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_RESUME is sent to the process lifecycle, so the SDK sees the app in the foreground;
        // the stop and resume in section 28 go through the same registry.
        adsProcess.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // What the game sets before the SDK starts is kept and handed over when it starts.
        WildlifeAdsUnityBridge.setMetadata(false, 499, "tutorial", "2024-01-02T03:04:05Z", "rookies", "i|level|7", "tier|gold");
        WildlifeAdsUnityBridge.setUserConsent(true);
        WildlifeAdsUnityBridge.setCustomEventParams(new String[]{"club"}, new String[]{"north"}, 1);
        WildlifeAdsUnityBridge.setConfigParams(new String[]{"attribution_source"}, new String[]{"store"}, 1);
        WildlifeAdsUnityBridge.startCachingVideoAds();
        WildlifeAdsUnityBridge.setOfflineBypassListener((bypassing, airplane, wifi, mobile, net, trigger) ->
                adsGame.add("offline bypass " + bypassing + " (" + trigger + ")"));
        WildlifeAdsUnityBridge.setHighValueAdCachedCallback(info -> adsGame.add("high value cached " + info));
        // A one-slot flag read by the may-I-show callback; section 24 sets it false to refuse one
        // show and then true again.
        boolean[] adsAllow = {true};
        boolean[] adsReady = {false};
        // The arguments are the game id, the environment, a player id and, in order, callbacks for
        // caching, clicks, closes, displays, display failures, rewards, impressions, banner load,
        // banner failure, banner shown, banner resize and the may-I-show check, followed by a
        // flag, 5000 and the ready callback.
        WildlifeAdsUnityBridge.initialize("tennis", "production", "3f1c1f4e-0c5a-4d1b-9d8e-2f6b5d4a7c10",
                (m, floor, net, n, revenue, precision, unit, keys, values, type, served, creative) ->
                        adsGame.add("cached " + unit + " revenue " + revenue),
                (m, revenue, placement, type, o, s, i, r, d) -> adsGame.add("clicked " + placement),
                (m, revenue, placement, type, o, s, i, r, d) -> adsGame.add("closed " + placement),
                (m, revenue, placement, type, o, s, i, r, d) -> adsGame.add("displayed " + placement + " revenue " + revenue),
                (code, message, m, revenue, placement, type, o, s, i, r, d) -> adsGame.add("display failed " + placement + " " + code
                        + " " + message),
                (m, revenue, placement, type, o, s, i, r, d) -> adsGame.add("rewarded " + placement),
                (m, floor, net, n, revenue, precision, unit, keys, values, type, served, creative, placement) ->
                        adsGame.add("impression " + unit + " at " + placement),
                (m, f, name, n, r, p, unit, k, v, t, s, c, placement, cw, ch, cwp, chp, dw, dh, dwp, dhp, x, y, xp, yp) ->
                        adsGame.add("banner loaded " + placement),
                (code, message, placement) -> adsGame.add("banner failed " + placement + " " + code),
                (m, f, name, n, r, p, unit, k, v, t, s, c, placement, cw, ch, cwp, chp, dw, dh, dwp, dhp, x, y, xp, yp) ->
                        adsGame.add("banner shown " + placement + " " + dw + "x" + dh + "dp at " + x + "," + y),
                (m, f, name, n, r, p, unit, k, v, t, s, c, placement, cw, ch, cwp, chp, dw, dh, dwp, dhp, x, y, xp, yp) ->
                        adsGame.add("banner resized " + placement + " " + dw + "x" + dh + "dp at " + x + "," + y),
                (type, placement) -> {
                    adsGame.add("may I show " + placement + "? " + adsAllow[0]);
                    return adsAllow[0];
                },
                false, 5000, () -> adsReady[0] = true);
        // Waits until the SDK is ready and at least two ads are cached, so the shows in section 24
        // find loaded ads.
        await(() -> adsReady[0] && adsGame.stream().filter(said -> said.startsWith("cached")).count() >= 2);
        boolean[] adsMediation = {false};
        WildlifeAdsUnityBridge.initializeMediation(() -> adsMediation[0] = true);
        await(() -> adsMediation[0]);
        System.out.println("initialized; initializeMediation ran its callback: " + adsMediation[0]);
        System.out.println("the game heard: " + adsGame);
        // Prints the first configuration query up to "&platform=" and from "&configuration_scopes"
        // on; both indexOf calls must find their text.
        String adsQuery = server.requests("/v1/configurations").get(0).query;
        System.out.println("config API got: " + adsQuery.substring(0, adsQuery.indexOf("&platform=")) + " ... "
                + adsQuery.substring(adsQuery.indexOf("&configuration_scopes")));
        System.out.println("analytics: " + adsEvents);
        // The lists are cleared, so each later section prints only what it caused.
        adsGame.clear();
        adsEvents.clear();

        section("24. Ads: interstitial and rewarded");
        IAdCallbacks.DisplayedCallback adsShown = new IAdCallbacks.DisplayedCallback() {
            @Override
            public void onSuccess(String placement, int m, double revenue, int type, String o, String s, String i, String r, String shown) {
                adsGame.add("show " + placement + " ok, shown: " + shown);
            }

            @Override
            public void onError(String placement, int m, double revenue, int type, String o, String s, String i, String r, String shown,
                                int code, String message) {
                adsGame.add("show " + placement + " failed " + code + " " + message);
            }
        };
        // Shows the menu interstitial with no extra parameters (empty arrays, count 0); the wait
        // ends when its close callback runs.
        WildlifeAdsUnityBridge.showInterstitialAd("menu", null, (p, m, r, t, o, s, i, rw, d) -> adsGame.add("menu ad closed"),
                adsShown, new String[0], new String[0], 0, 0);
        await(() -> adsGame.contains("menu ad closed"));
        // The rewarded show has one extra parameter pair; the reward and close callbacks are
        // separate, and the wait ends at the close.
        WildlifeAdsUnityBridge.showRewardedAd("chest", null, (p, m, r, t, o, s, i, rw, d) -> adsGame.add("chest reward earned"),
                (p, m, r, t, o, s, i, rw, d) -> adsGame.add("chest ad closed"), adsShown, new String[]{"chest_size"}, new String[]{"big"}, 1, 0);
        await(() -> adsGame.contains("chest ad closed"));
        // The may-I-show check now answers false, so this show is expected to report a failure
        // through onError.
        adsAllow[0] = false;
        WildlifeAdsUnityBridge.showInterstitialAd("menu", null, (p, m, r, t, o, s, i, rw, d) -> adsGame.add("menu ad closed"),
                adsShown, new String[0], new String[0], 0, 0);
        await(() -> adsGame.stream().anyMatch(said -> said.startsWith("show menu failed")));
        adsAllow[0] = true;
        adsGame.forEach(said -> System.out.println("the game heard: " + said));
        System.out.println("analytics: " + adsEvents);
        adsGame.clear();
        adsEvents.clear();

        section("25. Ads: banners");
        // Polled because the banner is laid out on the main looper; an empty array means no banner
        // is displayed, which the wait after destroyBanner relies on.
        WildlifeAdsUnityBridge.showBanner(3);
        await(() -> WildlifeAdsUnityBridge.getDisplayedBannerSize().length > 0 && WildlifeAdsUnityBridge.getDisplayedBannerSize()[5] == 50);
        System.out.println("showBanner(bottom): size " + java.util.Arrays.toString(WildlifeAdsUnityBridge.getDisplayedBannerSize()));
        WildlifeAdsUnityBridge.showBannerWithPositions(2, 5);
        // The second wait checks a different element of the same array, so it lasts until the new
        // position has been applied.
        await(() -> WildlifeAdsUnityBridge.getDisplayedBannerSize().length > 0 && WildlifeAdsUnityBridge.getDisplayedBannerSize()[9] == 0);
        System.out.println("showBannerWithPositions(top, right): size " + java.util.Arrays.toString(WildlifeAdsUnityBridge.getDisplayedBannerSize()));
        WildlifeAdsUnityBridge.hideBanner();
        WildlifeAdsUnityBridge.destroyBanner();
        await(() -> WildlifeAdsUnityBridge.getDisplayedBannerSize().length == 0);
        System.out.println("hidden and destroyed: size " + java.util.Arrays.toString(WildlifeAdsUnityBridge.getDisplayedBannerSize()));
        // The frame is given as fractions of the content view (x 0.25, y 0.5, width 0.5, height
        // 0.1); the "off" placement is disabled in the configuration, so its call is expected to
        // report an error.
        WildlifeAdsUnityBridge.showHostedBanner("shop", 0.25, 0.5, 0.5, 0.1, (code, message, placement) ->
                adsGame.add("hosted banner " + placement + " error " + code + " " + message));
        WildlifeAdsUnityBridge.showHostedBanner("off", 0, 0, 1, 0.1, (code, message, placement) ->
                adsGame.add("hosted banner " + placement + " error " + code + " " + message));
        // Waits for both the shown "shop" banner and the error from "off", since the two arrive
        // independently.
        await(() -> WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop").length > 0
                && adsGame.stream().anyMatch(said -> said.startsWith("hosted banner off")));
        View adsView = activity.findViewById(android.R.id.content);
        System.out.println("hosted banner in the frame (0.25, 0.5, 0.5, 0.1) of a " + adsView.getWidth() + "x" + adsView.getHeight()
                + " view: size " + java.util.Arrays.toString(WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop")));
        WildlifeAdsUnityBridge.hideHostedBanner("shop");
        WildlifeAdsUnityBridge.destroyHostedBanner("shop");
        await(() -> WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop").length == 0);
        adsGame.forEach(said -> System.out.println("the game heard: " + said));
        adsGame.clear();

        section("26. Ads: queries");
        System.out.println("ad unit ids: interstitial " + WildlifeAdsUnityBridge.getInterstitialAdUnitIds() + ", rewarded "
                + WildlifeAdsUnityBridge.getRewardedAdUnitIds());
        System.out.println("prioritized: interstitial " + WildlifeAdsUnityBridge.getPrioritizedInterstitialAds() + ", rewarded "
                + WildlifeAdsUnityBridge.getPrioritizedRewardedAds());
        System.out.println("loaded: Vungle:12.5 " + WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("Vungle:12.5") + ", Unity:20 "
                + WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("Unity:20") + "; fill: menu " + WildlifeAdsUnityBridge.checkInterstitialAdFill("menu")
                + ", chest " + WildlifeAdsUnityBridge.checkRewardedAdFill("chest"));
        // Asked once with no threshold and once at 1 USD, against the configured minimum revenue
        // of 0.015.
        System.out.println("high value cached: " + WildlifeAdsUnityBridge.hasHighValueAdCached() + ", worth 1 USD: "
                + WildlifeAdsUnityBridge.hasHighValueAdCached(1.0));
        // All four answers for menu come from its placement config, which has a daily cap of 5.
        System.out.println("menu: daily cap on " + WildlifeAdsUnityBridge.isMaxImpressionsPerDayEnabled("menu", 1) + ", max "
                + WildlifeAdsUnityBridge.getMaxViews("menu", 1) + ", remaining " + WildlifeAdsUnityBridge.getRemainingViews("menu", 1)
                + ", seconds to reset " + WildlifeAdsUnityBridge.getSecondsToResetImpressionCount("menu"));
        System.out.println("show the rewarded button for chest: " + WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("chest"));

        section("27. Ads: reporting");
        adsEvents.clear();
        WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("chest");
        // The returned opportunity id is passed to logOpportunityFailed, tying the failure to this
        // opportunity.
        String adsOpportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "chest", new String[]{"origin"}, new String[]{"shop"}, 1);
        WildlifeAdsUnityBridge.logOpportunityFailed("chest", 0, "player left", adsOpportunity);
        WildlifeAdsUnityBridge.logCustomImpression("house-1", "EUR", "direct", "HouseAds", false, 0.5, true, "exact",
                new String[]{"campaign"}, new String[]{"spring"}, 1);
        WildlifeAdsUnityBridge.trackAppEvent("level_up", new String[]{"level"}, new String[]{"8"}, 1);
        // Consent is withdrawn, then "club", set before initialize, is excluded and removed from
        // the custom event parameters.
        WildlifeAdsUnityBridge.setUserConsent(false);
        WildlifeAdsUnityBridge.setExcludedEventParams(new String[]{"club"});
        WildlifeAdsUnityBridge.removeCustomEventParams(new String[]{"club"});
        System.out.println("opportunity " + adsOpportunity + "; analytics: " + adsEvents);
        System.out.println("MAX events: " + AppLovinSdk.getInstance(activity).getEventService().getTrackedEvents());
        // A new player id makes the SDK fetch its configuration again, so the wait expects a
        // second request.
        WildlifeAdsUnityBridge.updatePlayerId("0b7e3c1a-5d2f-4e8a-9c6b-1a2b3c4d5e6f");
        await(() -> server.requests("/v1/configurations").size() > 1);
        String adsRefetch = server.requests("/v1/configurations").get(1).query;
        // Prints the second query from "player_id=" up to "&platform=", then from "&user_metadata"
        // on.
        System.out.println("new player id: config API got " + adsRefetch.substring(adsRefetch.indexOf("player_id="), adsRefetch.indexOf("&platform="))
                + " ..." + adsRefetch.substring(adsRefetch.indexOf("&user_metadata")));
        // Custom values are `tag|key|value` lines and the segment `key|value` lines; `\\|`, `\\\\` and `\\n` are escapes.
        WildlifeAdsUnityBridge.setMetadata(true, 999, "league", "2024-01-02T03:04:05Z", "whales",
                "s|club|North\\|South\nd|rating|4.5\nb|pro|true\nt|joined|2024-03-04T05:06:07Z\nbroken line", "tier|gold\\\\silver");
        WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("chest");
        // Copies the parameters of the last ads event into a TreeMap and keeps only the
        // user_metadata_ keys and placement, printed in sorted order.
        Map<String, String> adsLast = new java.util.TreeMap<>(adsParameters.get(adsParameters.size() - 1));
        adsLast.keySet().removeIf(key -> !key.startsWith("user_metadata_") && !key.equals("placement"));
        System.out.println(adsEvents.get(adsEvents.size() - 1) + " with " + adsLast);
        adsEvents.clear();
        // The player stops paying again; the custom values are cleared (the metadata also rides on the next config request).
        WildlifeAdsUnityBridge.setMetadata(false, 999, null, null, null, null, null);

        section("28. Ads: offline bypass and idle interstitial");
        System.out.println("offline bypass status: " + WildlifeAdsUnityBridge.getOfflineBypassStatus());
        // The active network is saved, so the same one can be restored after the offline test.
        android.net.NetworkInfo adsNetwork = app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Moves the main looper clock 2 s forward, past the configured 1 s grace, so the bypass
        // can turn on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        await(() -> adsGame.stream().anyMatch(said -> said.startsWith("offline bypass true")));
        System.out.println("no network: status " + WildlifeAdsUnityBridge.getOfflineBypassStatus());
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(adsNetwork);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        await(() -> adsGame.stream().anyMatch(said -> said.startsWith("offline bypass false")));
        System.out.println("network back: status " + WildlifeAdsUnityBridge.getOfflineBypassStatus());
        WildlifeAdsUnityBridge.clearOfflineBypassListener();
        // The player leaves the game alone for the configured 30 s: the idle interstitial plays.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        await(() -> adsGame.contains("closed idle"));
        // The game goes to the background for more than a second, and comes back.
        adsProcess.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Sleeps on the real clock instead of advancing the looper, so more than the configured 1
        // s passes before the app returns.
        Thread.sleep(1100);
        adsProcess.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        await(() -> adsGame.contains("closed resume"));
        adsGame.forEach(said -> System.out.println("the game heard: " + said));
        adsGame.clear();

        section("29. Ads: debug view and device");
        // Idling lets the SDK start its debug activity, which is then read from the activity's
        // shadow.
        WildlifeAdsUnityBridge.showDebugView();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showDebugView opens " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName()
                + "; log level " + WildlifeAdsUnityBridge.getLogLevel() + "; device " + WildlifeAdsUnityBridge.getDeviceFormFactor());
    }

    /** This host's job scheduler keeps the display service's job without running it, so the start runs the enqueued work. */
    private static void runDisplayWork(NotificationDisplayService display, Intent sent) {
        // Idles first, so the work posted for the display service is enqueued before the pending
        // job is checked.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.job.JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class);
        // Only when a job with id 1001 is pending is it cancelled and its work run directly, so a
        // call with nothing enqueued does nothing.
        if (jobs.getPendingJob(1001) != null) {
            jobs.cancel(1001);
            // The extras of the sent intent are copied into a fresh intent, because the display
            // work reads the notification's data from extras.
            display.onHandleWork(new Intent().putExtras(sent));
        }
    }

    /** What the notification shows: channel, texts and style, or its layout with the texts bound to it. */
    private static String describe(Notification n) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = n.extras;
        // The channel id and the title and text extras open every description.
        String shown = n.getChannelId() + " \"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
        // A custom notification carries RemoteViews; apply() inflates them into a view, and
        // texts() collects what that view shows.
        if (n.contentView != null) {
            return shown + ", layout " + app.getResources().getResourceEntryName(n.contentView.getLayoutId()) + " showing "
                    + texts(n.contentView.apply(app, null));
        }
        // The template extra holds a class name such as
        // "android.app.Notification$BigPictureStyle", which this line shortens to
        // "BigPictureStyle".
        return shown + ", " + extras.getString(Notification.EXTRA_TEMPLATE).replace("android.app.Notification$", "")
                + (extras.get(Notification.EXTRA_PICTURE) != null ? " with picture" : "");
    }

    private static String describe(NotificationInfo info) {
        return info.getCode() + " \"" + info.getTitle() + "\" / \"" + info.getText() + "\"";
    }

    /** The texts that a layout shows. */
    private static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<>();
        // TextView subclasses such as Button count as TextViews; children are visited depth-first
        // in child order, so texts appear in layout order.
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A 1x1 green BMP, whose bytes all stay below 0x80, so the server's text body carries it unchanged. */
    private static String bitmapFile() {
        byte[] bmp = {'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0,
                19, 11, 0, 0, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 112, 32, 0};
        // ISO-8859-1 maps each byte to the character with the same value, so the string has one
        // character per byte and the conversion loses nothing.
        return new String(bmp, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
