/*
 * Reads the device's connection switches (airplane mode, Wi-Fi enabled, mobile data enabled and
 * whether an active network exists) into a ConnectorSnapshot, with null for any value it cannot
 * read. Each read is guarded separately so one failure does not stop the others. The first failure
 * for each connector name is logged through warn and reported through onReadFailed, and the warned
 * set suppresses repeats for that name for the life of the reader. sdkInt gates the mobile-data
 * read and, through the mask constructor, defaults to the running device's API level.
 */
package adsmanager.core.offline;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

@SuppressLint({"MissingPermission"})
public final class AndroidConnectorReader {

    @NotNull
    private final Context appContext;
    private final int sdkInt;

    @NotNull
    private final Function1<? super String, Unit> warn;

    // A concurrent key set, so add is atomic and only one overlapping read reports a given
    // connector.
    @NotNull
    private final Set<String> warned;

    @NotNull
    private final Function2<? super String, ? super String, Unit> onReadFailed;

    public AndroidConnectorReader(Context context, int sdkInt, Function1<? super String, Unit> warn, Function2<? super String, ? super String, Unit> onReadFailed, int mask, DefaultConstructorMarker marker) {
        // Bits 2, 4 and 8 of mask select the defaults: the device SDK level, defaultWarn and
        // defaultOnReadFailed; the marker is not used.
        this(context, (mask & 2) != 0 ? Build.VERSION.SDK_INT : sdkInt, (mask & 4) != 0 ? AndroidConnectorReader::defaultWarn : warn, (mask & 8) != 0 ? AndroidConnectorReader::defaultOnReadFailed : onReadFailed);
    }

    public AndroidConnectorReader(Context appContext, int sdkInt, Function1<? super String, Unit> warn, Function2<? super String, ? super String, Unit> onReadFailed) {
        this.sdkInt = sdkInt;
        this.warn = warn;
        this.onReadFailed = onReadFailed;
        // The application context is kept instead of the given one, so the reader does not hold on
        // to an activity.
        Context applicationContext = appContext.getApplicationContext();
        this.appContext = applicationContext;
        Set keySetView = ConcurrentHashMap.newKeySet();
        this.warned = keySetView;
    }

    @NotNull
    public final ConnectorSnapshot read() {
        Boolean airplaneMode;
        try {
            // A stored 1 means airplane mode is on; a missing setting reads as 0 and gives false.
            airplaneMode = Boolean.valueOf(Settings.Global.getInt(this.appContext.getContentResolver(), "airplane_mode_on", 0) == 1);
        } catch (Throwable e) {
            if (this.warned.add("airplane_mode")) {
                this.warn.invoke("[Show] offline_bypass connector unreadable connector=airplane_mode error=" + e.getClass().getSimpleName());
                this.onReadFailed.invoke("airplane_mode", e.getClass().getSimpleName());
            }
            airplaneMode = null;
        }
        Boolean wifi;
        try {
            Object systemService = this.appContext.getSystemService("wifi");
            // A missing service or one of another type gives null, not false.
            WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
            if (wifiManager != null) {
                wifi = Boolean.valueOf(wifiManager.isWifiEnabled());
            } else {
                wifi = null;
            }
        } catch (Throwable e) {
            if (this.warned.add("wifi")) {
                this.warn.invoke("[Show] offline_bypass connector unreadable connector=wifi error=" + e.getClass().getSimpleName());
                this.onReadFailed.invoke("wifi", e.getClass().getSimpleName());
            }
            wifi = null;
        }
        Boolean boolReadMobileData = readMobileData();
        // Stays null both when the connectivity service is absent and when the read fails.
        Boolean network = null;
        try {
            Object systemService = this.appContext.getSystemService("connectivity");
            ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager != null) {
                // True whenever any active network exists, whether or not it actually reaches the
                // internet.
                network = Boolean.valueOf(connectivityManager.getActiveNetwork() != null);
            }
        } catch (Throwable e) {
            if (this.warned.add("network")) {
                this.warn.invoke("[Show] offline_bypass connector unreadable connector=network error=" + e.getClass().getSimpleName());
                this.onReadFailed.invoke("network", e.getClass().getSimpleName());
            }
        }
        return new ConnectorSnapshot(airplaneMode, wifi, boolReadMobileData, network);
    }

    // Returns false when the device lacks telephony, null when the SDK level is below 26 or the
    // state cannot be read, and otherwise the data-enabled flag; for example a tablet without
    // telephony gives false on any level, while a phone on level 25 gives null.
    private final Boolean readMobileData() {
        Boolean hasTelephony;
        Boolean dataEnabled = null;
        try {
            hasTelephony = Boolean.valueOf(this.appContext.getPackageManager().hasSystemFeature("android.hardware.telephony"));
        } catch (Throwable th) {
            if (this.warned.add("telephony")) {
                Function1<? super String, Unit> warnHandler = this.warn;
                StringBuilder message = new StringBuilder("[Show] offline_bypass connector unreadable connector=");
                message.append("telephony");
                message.append(" error=");
                message.append(th.getClass().getSimpleName());
                warnHandler.invoke(message.toString());
                this.onReadFailed.invoke("telephony", th.getClass().getSimpleName());
            }
            // A failed feature check gives null, which does not count as false, so the read
            // continues.
            hasTelephony = null;
        }
        // No telephony hardware means no mobile data at all.
        if (Objects.equals(hasTelephony, Boolean.FALSE)) {
            return Boolean.FALSE;
        }
        // TelephonyManager.isDataEnabled exists only from API 26.
        if (this.sdkInt < 26) {
            return null;
        }
        try {
            Object systemService = this.appContext.getSystemService("phone");
            TelephonyManager telephonyManager = systemService instanceof TelephonyManager ? (TelephonyManager) systemService : null;
            if (telephonyManager != null) {
                dataEnabled = Boolean.valueOf(telephonyManager.isDataEnabled());
            }
            return dataEnabled;
        } catch (Throwable error) {
            if (this.warned.add("mobile_data")) {
                Function1<? super String, Unit> warnHandler2 = this.warn;
                StringBuilder message2 = new StringBuilder("[Show] offline_bypass connector unreadable connector=");
                message2.append("mobile_data");
                message2.append(" error=");
                message2.append(error.getClass().getSimpleName());
                warnHandler2.invoke(message2.toString());
                this.onReadFailed.invoke("mobile_data", error.getClass().getSimpleName());
            }
            return null;
        }
    }

    // Returns the provider's value, or null after a failure, using the same once-per-connector
    // warning and event as the inline reads.
    private final <T> T readOrNull(String connector, Function0<? extends T> read) {
        try {
            return read.invoke();
        } catch (Throwable e) {
            if (this.warned.add(connector)) {
                this.warn.invoke("[Show] offline_bypass connector unreadable connector=" + connector + " error=" + e.getClass().getSimpleName());
                this.onReadFailed.invoke(connector, e.getClass().getSimpleName());
            }
            return null;
        }
    }

    // Default warn handler that writes the message to WildLogger at warning level.
    private static final Unit logWarning(String message) {
        WildLogger.INSTANCE.log(message, LogLevel.WARNING);
        return Unit.INSTANCE;
    }

    private static final Unit ignoreReadFailure(String connector, String error) {
        return Unit.INSTANCE;
    }

    // Default failure handler that ignores the connector and error.
    public static Unit defaultOnReadFailed(String connector, String error) {
        return ignoreReadFailure(connector, error);
    }

    public static Unit defaultWarn(String message) {
        return logWarning(message);
    }
}
