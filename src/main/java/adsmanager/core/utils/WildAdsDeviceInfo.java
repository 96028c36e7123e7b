/*
 * Reads device, app and locale details from Android for IWildAdsDeviceInfo through one instance
 * per process. Companion.getInstance creates it on first use with double-checked locking and keeps
 * the application context, so the Context given on later calls is ignored. Package info is fetched
 * at most once through a Lazy and shared by appBuildNumber, appVersion and
 * appVersionWithBuildNumber. The other getters read the context, Build, Locale, TimeZone,
 * Settings, connectivity or the advertising-id client on each call. Failed package, advertising-id
 * and connectivity lookups give fixed fallback values instead of throwing.
 */
package adsmanager.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

public final class WildAdsDeviceInfo implements IWildAdsDeviceInfo {
    /**
     * Volatile so a thread that sees it non-null without taking the lock also sees a fully built
     * object.
     */
    @Nullable
    private static volatile WildAdsDeviceInfo instance;
    @NotNull
    public static final Companion Companion = new Companion(null);
    @NotNull
    public final Context context;
    @NotNull
    private final Lazy packageInfo$delegate;

    /** The same as Companion.getInstance, for Kotlin callers. */
    @NotNull
    public static WildAdsDeviceInfo getInstance(@NotNull Context context) {
        return Companion.getInstance(context);
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }

        @NotNull
        public static WildAdsDeviceInfo getInstance(@NotNull
                                                           Context context) {
            WildAdsDeviceInfo current = WildAdsDeviceInfo.instance;
            if (current == null) {
                WildAdsDeviceInfo created;
                synchronized (WildAdsDeviceInfo.class) {
                    // Read again under the lock because another thread may have created the
                    // instance after the unlocked check; skipping this would build a second
                    // object.
                    created = WildAdsDeviceInfo.instance;
                    if (created == null) {
                        // Storing the application context keeps the shared object from holding the
                        // caller's Activity or other short-lived context.
                        created = new WildAdsDeviceInfo(context.getApplicationContext(), null);
                        WildAdsDeviceInfo.instance = created;
                    }
                }
                return created;
            }
            return current;
        }
    }

    private WildAdsDeviceInfo(Context context) {
        this.context = context;
        // The package lookup waits for the first getPackageInfo call. LazyKt.lazy without a mode
        // synchronizes that first call, so concurrent readers share one result.
        packageInfo$delegate = LazyKt.lazy(() -> lazyPackageInfo(this));
    }

    public /* synthetic */ WildAdsDeviceInfo(Context context, DefaultConstructorMarker $constructor_marker) {
        this(context);
    }

    // Entry point used by the lazy initializer of the package info.
    public static PackageInfo lazyPackageInfo(WildAdsDeviceInfo info) {
        return packageInfo_delegate$lambda$0(info);
    }

    private final PackageInfo getPackageInfo() {
        return (PackageInfo) packageInfo$delegate.getValue();
    }

    private static final PackageInfo packageInfo_delegate$lambda$0(WildAdsDeviceInfo info) {
        try {
            return info.context.getPackageManager().getPackageInfo(info.context.getPackageName(), 0);
        } catch (Exception e) {
            // A failed lookup yields null, which the Lazy stores like any value, so it is not
            // retried and the version getters use their fallbacks.
            return null;
        }
    }

    /**
     * The advertising-id client call blocks, so this belongs off the main thread; any exception or
     * a null id becomes an empty string.
     */
    @Override
    @NotNull
    public String advertisingId() {
        String id;
        try {
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
        if (id == null) {
            return "";
        }
        return id;
    }

    @Override
    @NotNull
    public String appBuildNumber() {
        // API 28 introduced the long version code, and older releases read the int versionCode
        // field. Missing package info gives "0".
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo != null) {
                return String.valueOf(packageInfo.getLongVersionCode());
            }
        } else {
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo != null) {
                return String.valueOf(packageInfo.versionCode);
            }
        }
        return "0";
    }

    @Override
    @NotNull
    public String appBundle() {
        return context.getPackageName();
    }

    @Override
    @NotNull
    public String appVersion() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            String versionName = packageInfo.versionName;
            if (versionName != null) {
                return versionName;
            }
        }
        return "";
    }

    @Override
    @NotNull
    public String appVersionWithBuildNumber() {
        // Version "2.1" with build "42" gives "2.1 (42)". When the build equals the version, both
        // "7" say, only "7" is returned, avoiding "7 (7)".
        String version = appVersion();
        String buildNumber = appBuildNumber();
        if (buildNumber.length() == 0) {
            return version;
        }
        if (Intrinsics.areEqual(buildNumber, version)) {
            return version;
        }
        return version + " (" + buildNumber + ")";
    }

    // Resolves the connection type on the IO dispatcher.
    @Override
    @Nullable
    public Object connectionType(@NotNull Continuation<? super String> $completion) {
        // withContext runs readConnectionType on the IO dispatcher and resumes the caller with its
        // string; the returned Object is either that string or the suspension marker.
        return BuildersKt.withContext(Dispatchers.getIO(), (scope, continuation) -> readConnectionType(), $completion);
    }

    // "wifi", "cellular", "ethernet", "other", or "none" without an active network; "unknown"
    // when the system refuses the lookup.
    private String readConnectionType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (caps == null) {
                return "none";
            }
            // Wifi is tested before cellular, so a network reporting both transports counts as
            // wifi.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        } catch (Exception e) {
            return "unknown";
        }
    }

    @Override
    @NotNull
    public String deviceModel() {
        return Build.MODEL;
    }

    @Override
    @NotNull
    public String deviceType() {
        return Build.MANUFACTURER;
    }

    @Override
    public boolean isLATEnabled() {
        try {
            // When the advertising-id info cannot be read, tracking is treated as limited and true
            // is returned.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    @NotNull
    public String languageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Chinese is reported together with its script, e.g. "zh-Hans".
        if (Intrinsics.areEqual(language, "zh")) {
            String script = locale.getScript();
            // An empty script leaves plain "zh".
            if (script.length() > 0) {
                return language + "-" + script;
            }
        }
        return language;
    }

    @Override
    @NotNull
    public String regionCode() {
        String country = Locale.getDefault().getCountry();
        // A locale without a country, such as plain "en", reports "US".
        return country.length() == 0 ? "US" : country;
    }

    @Override
    @NotNull
    public String systemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    @NotNull
    public String timeZoneName() {
        return TimeZone.getDefault().getID();
    }

    @Override
    @NotNull
    public String vendorIdentifier() {
        // android_id is the Settings.Secure.ANDROID_ID key; a missing value becomes an empty
        // string.
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return androidId == null ? "" : androidId;
    }

}
