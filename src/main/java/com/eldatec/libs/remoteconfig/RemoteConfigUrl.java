/*
 * Builds the config request URL and the HTTP Basic authorization value. get(context, params,
 * debug) picks the staging or production base, appends the /config path, the query from
 * getQueryBasicParameters and then any extra pairs. It caches the result, so the no-argument get
 * returns the last URL built, or an empty string before the first build. getAuthProperty passes
 * the stored credentials through Cipher.decrypt and Base64-encodes the result behind the Basic
 * prefix.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteConfigUrl
{
    /**
     * The config servers; a host or test may point them elsewhere.
     */
    public static String REMOTE_CONFIG_PRODUCTION_URL = "https://remote-config.example";
    public static String REMOTE_CONFIG_STAGING_URL = "https://remote-config-staging.example";

    private static final String REMOTE_CONFIG_ENCRYPTED_CREDENTIALS = "DUrijYEHxjo2i2wi8WxTsJH5XN2NBJk1Sj0aaQrjPdl=";
    private static final String REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGy1+pCGrBy8IvFJXYR2cV==";

    @NotNull
    public static final RemoteConfigUrl INSTANCE = new RemoteConfigUrl();

    /**
     * Static cache overwritten by each get(context, ...) call, so it holds whichever build ran
     * last.
     */
    private static String URL = "";

    private RemoteConfigUrl() {}

    @NotNull
    private String encode(@NotNull String param)
    {
        // Empty input returns an empty string without calling the encoder. A failed encoding is
        // logged and also yields an empty string, so the parameter is sent with no value.
        if (param.length() > 0)
        {
            try
            {
                return URLEncoder.encode(param, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.warn(RemoteConfigUrl.class, e);
            }
        }

        return "";
    }

    @NotNull
    public static String get(@NotNull Context context, @Nullable Map<String, String> additionalUrlParams, boolean debug)
    {
        StringBuilder sb = new StringBuilder();

        // The debug flag chooses the staging server; otherwise the production server is used.
        sb.append(debug ? REMOTE_CONFIG_STAGING_URL : REMOTE_CONFIG_PRODUCTION_URL);
        sb.append("/config");
        sb.append("?").append(getQueryBasicParameters(context));

        if (additionalUrlParams != null)
        {
            for (Map.Entry<String, String> entry : additionalUrlParams.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();

                // Only the value is percent-encoded and the key is appended as given, so a key
                // such as abt[name] keeps its brackets. Values must be non-null because encode
                // reads their length.
                sb.append("&" + key + "=" + INSTANCE.encode(value));
            }
        }

        return URL = sb.toString();
    }

    @NotNull
    public static String getAuthProperty(boolean debug)
    {
        String auth = Cipher.decrypt(debug ? REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS : REMOTE_CONFIG_ENCRYPTED_CREDENTIALS);
        // NO_WRAP keeps the encoded text on one line, as a header value needs; the UTF-8 bytes of
        // the decrypted text are what get encoded.
        String s = "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        return s;
    }

    @NotNull
    public static String getQueryBasicParameters(@NotNull Context context)
    {
        StringBuilder sb = new StringBuilder();
        String appPackage = context.getPackageName();
        int buildNumber = DeviceInfoRetriever.getAppVersionCode(context);
        String gameVersion = DeviceInfoRetriever.getAppVersionName(context);
        String deviceRegion = DeviceInfoRetriever.getRegionCode();
        String deviceLanguage = DeviceInfoRetriever.getLanguageCode();
        String deviceModel = DeviceInfoRetriever.getDeviceModel();
        String adId = AnalyticsInfoRetriever.getAdvertisingId(context);
        String activationDate = AnalyticsInfoRetriever.getActivationDate(context);
        String fiu = AnalyticsInfoRetriever.getFirstInstallId(context);
        boolean isFreshInstall = AnalyticsInfoRetriever.isFirstRun(context);

        String libraryVersion = "3.3.0";

        // Drop any suffix after the first '-' of the version name
        int index = gameVersion.indexOf('-');
        // index > 0 leaves a name that begins with '-' whole: "2.4.1-beta" becomes "2.4.1", while
        // "-rc" stays "-rc".
        gameVersion = index > 0 ? gameVersion.substring(0, index) : gameVersion;

        sb.append("bundle_id=").append(INSTANCE.encode(appPackage));
        sb.append("&platform=").append(INSTANCE.encode("android"));
        // The build number here and the fresh_install flag below are numbers or booleans, appended
        // directly without encoding.
        sb.append("&build_n=").append(buildNumber);
        sb.append("&game_v=").append(INSTANCE.encode(gameVersion));
        sb.append("&lib_v=").append(INSTANCE.encode(libraryVersion));
        sb.append("&os_v=").append(INSTANCE.encode(Build.VERSION.RELEASE));
        sb.append("&region=").append(INSTANCE.encode(deviceRegion));
        sb.append("&language=").append(INSTANCE.encode(deviceLanguage));
        sb.append("&device_type=").append(INSTANCE.encode(deviceModel));
        // A missing advertising id is sent as an empty adid parameter instead of being left out.
        sb.append("&adid=").append(INSTANCE.encode(adId == null ? "" : adId));
        sb.append("&activation_date=").append(INSTANCE.encode(activationDate));
        sb.append("&fiu=").append(INSTANCE.encode(fiu));
        sb.append("&fresh_install=").append(isFreshInstall);

        return sb.toString();
    }

    @NotNull
    public static String get()
    {
        return URL;
    }
}
