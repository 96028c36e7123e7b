package com.beltatia.platform.services.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Stateless apart from URL, which holds the last URL built by get(Context, Map, boolean).
 */
public final class RemoteConfigUrl {
    public static final RemoteConfigUrl INSTANCE = new RemoteConfigUrl();
    /**
     * Read-only property with the currently used URL to retrieve the remote config information
     */
    @NotNull
    private static String URL = "";
    /**
     * The config servers; a host or test may point them elsewhere.
     */
    public static String REMOTE_CONFIG_STAGING_URL = "https://config-staging.platform.example";
    public static String REMOTE_CONFIG_PRODUCTION_URL = "https://config.platform.example";
    /**
     * Encrypted credentials for the basic auth process
     */
    private static final String REMOTE_CONFIG_ENCRYPTED_CREDENTIALS =
            "DUqmyGSGcff6x3zk0IcEkUN6XP2AVFv7Ik9asTzqUus=";
    private static final String REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGt2+oKQrIh4FfVPCWF8hD==";

    private RemoteConfigUrl() {
    }

    /**
     * Form-encodes one value, turning spaces into '+'. For example, "a b&c" becomes "a+b%26c".
     * Empty input is returned as is. An encoding failure is logged and yields "", so the parameter
     * is sent with an empty value. A null input throws NullPointerException.
     */
    private String encode(String value) {
        String encoded;
        if (value.length() > 0) {
            try {
                encoded = URLEncoder.encode(value, "UTF-8");
                encoded.getClass();
            } catch (UnsupportedEncodingException e) {
                Logger.warn(RemoteConfigUrl.class, e);
                return "";
            }
        } else {
            encoded = "";
        }
        return encoded;
    }

    /**
     * Builds a URL to access the Remote Config File from the passed context
     *
     * @param context The component requesting the file, to get the current game configuration from
     * @param additionalParams A list of additional params to add to the base request URL
     * @param isDebug If set to true, will use the staging server and credentials
     * @return A string representation of the url to request the remote config file
     */
    @NotNull
    public static String get(
            @NotNull Context context,
            @Nullable Map<String, String> additionalParams,
            boolean isDebug) {
        String baseUrl;
        StringBuilder sb = new StringBuilder();
        // Debug requests go to the staging host.
        if (isDebug) {
            baseUrl = REMOTE_CONFIG_STAGING_URL;
        } else {
            baseUrl = REMOTE_CONFIG_PRODUCTION_URL;
        }
        // Basic parameters come first, then the extra ones in map iteration order. Keys are
        // appended unencoded and values encoded, so {"ab": "x y"} adds "&ab=x+y".
        sb.append(baseUrl).append("/config?").append(getQueryBasicParameters(context));
        if (additionalParams != null) {
            for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append("&" + key + "=" + INSTANCE.encode(value));
            }
        }
        // Stored so that get() can return it; it stays "" until this method has run once.
        URL = sb.toString();
        return sb.toString();
    }

    /**
     * Builds the authorization header property to send in the request
     *
     * @param isDebug true if using debug server, false otherwise
     * @return The property string to add in the header
     */
    @NotNull
    public static String getAuthProperty(boolean isDebug) {
        // Debug and production use different encrypted credentials. The result is "Basic "
        // followed by the Base64 of the decrypted text. NO_WRAP keeps it on one line, since a line
        // break would corrupt the header.
        String decrypted = Cipher.decrypt(isDebug ?
                REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS :
                REMOTE_CONFIG_ENCRYPTED_CREDENTIALS);
        decrypted.getClass();
        byte[] bytes = decrypted.getBytes(Charsets.UTF_8);
        bytes.getClass();
        return Intrinsics.stringPlus("Basic ", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    @NotNull
    public static String getQueryBasicParameters(@NotNull Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("bundle_id=");
        String packageName = context.getPackageName();
        int appVersionCode = DeviceInfoRetriever.getAppVersionCode(context);
        String appVersionName = DeviceInfoRetriever.getAppVersionName(context);
        String regionCode = DeviceInfoRetriever.getRegionCode();
        String languageCode = DeviceInfoRetriever.getLanguageCode();
        String deviceModel = DeviceInfoRetriever.getDeviceModel();
        String legacyAdvertisingId = AnalyticsInfoRetriever.getLegacyAdvertisingId();
        // A missing advertising id is sent as an empty "adid=" value.
        if (legacyAdvertisingId == null) {
            legacyAdvertisingId = "";
        }
        String legacyActivationDate = AnalyticsInfoRetriever.getLegacyActivationDate(context);
        String legacyFirstInstallId = AnalyticsInfoRetriever.getLegacyFirstInstallId(context);
        boolean legacyIsFirstRun = AnalyticsInfoRetriever.getLegacyIsFirstRun(context);
        appVersionName.getClass();
        // Strip any suffix after the first '-' from the version name
        int dashIndex = StringsKt.indexOf(appVersionName, '-', 0, false);
        if (dashIndex > 0) {
            appVersionName = appVersionName.substring(0, dashIndex);
        }
        RemoteConfigUrl remoteConfigUrl = INSTANCE;
        packageName.getClass();
        // Order of the query string: bundle_id, platform, build_n, game_v, lib_v, os_v, region,
        // language, device_type, adid, activation_date, fiu, fresh_install. build_n is the raw
        // integer and fresh_install is "true" or "false"; both are unencoded.
        sb.append(remoteConfigUrl.encode(packageName))
                .append("&platform=")
                .append(remoteConfigUrl.encode("android"))
                .append("&build_n=")
                .append(appVersionCode)
                .append("&game_v=")
                .append(remoteConfigUrl.encode(appVersionName))
                .append("&lib_v=")
                .append(remoteConfigUrl.encode("1.55.2-alpha-retry-popup.1"))
                .append("&os_v=");
        String osVersion = Build.VERSION.RELEASE;
        osVersion.getClass();
        sb.append(remoteConfigUrl.encode(osVersion))
                .append("&region=");
        regionCode.getClass();
        sb.append(remoteConfigUrl.encode(regionCode))
                .append("&language=");
        languageCode.getClass();
        sb.append(remoteConfigUrl.encode(languageCode))
                .append("&device_type=");
        deviceModel.getClass();
        sb.append(remoteConfigUrl.encode(deviceModel)).append("&adid=").append(remoteConfigUrl.encode(legacyAdvertisingId))
                .append("&activation_date=").append(remoteConfigUrl.encode(legacyActivationDate))
                .append("&fiu=").append(remoteConfigUrl.encode(legacyFirstInstallId))
                .append("&fresh_install=")
                .append(legacyIsFirstRun).toString();
        return sb.toString();
    }

    /**
     * Returns the last URL built by the three-argument get(), or "" if none has been built yet.
     */
    @NotNull
    public static String get() {
        return URL;
    }
}
