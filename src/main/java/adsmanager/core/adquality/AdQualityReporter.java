/*
 * Sends ad-quality events as JSON POST requests to an https endpoint named by the current
 * configuration. setIdentity and onConfigurationChanged swap volatile fields, and report reads
 * each of them once per call. report passes an event only after checks on its name, the enabled
 * flags, the URL and a non-empty creative id; encodedBody builds the body, and the request is then
 * queued asynchronously on a client with a per-request timeout. Outcomes are only logged, never
 * returned. The shared default client is created lazily on first use.
 */
package adsmanager.core.adquality;

import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.AdQualityConfig;
import adsmanager.core.utils.WildLogger;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.jetbrains.annotations.NotNull;

import tennis.ads.Identity;

public final class AdQualityReporter implements IAdQualityReporter {
    @NotNull
    public static final Companion Companion = new Companion(null);
    @NotNull
    private static final MediaType JSON;
    @NotNull
    private static final Lazy<OkHttpClient> defaultClientDelegate;
    @NotNull
    private final Function0<OkHttpClient> clientProvider;
    @NotNull
    private volatile Identity identity;
    @NotNull
    private volatile AdQualityConfig config;

    static {
        JSON = MediaType.get("application/json");
        defaultClientDelegate = LazyKt.lazy(() -> new OkHttpClient());
    }

    /**
     * report compares against the same literal at its first check, so any other event name is
     * ignored.
     */
    @NotNull
    public static final String REPORTED_EVENT_NAME = "ads:quality";
    @NotNull
    private static final String PAYLOAD_CREATIVE_ID_KEY = "creative_id";
    /**
     * A key counts only if this prefix is followed by one or more digits: "app_store_id_42" is
     * sent, while "app_store_id_" and "app_store_id_ab" are dropped.
     */
    @NotNull
    private static final String APP_STORE_ID_KEY_PREFIX = "app_store_id_";

    public AdQualityReporter(@NotNull Function0<OkHttpClient> clientProvider) {
        super();
        this.clientProvider = clientProvider;
        this.identity = new Identity("", "");
        // This config stays in force until onConfigurationChanged replaces it.
        this.config = new AdQualityConfig();
    }

    // Default-argument bridge: bit 0 of the mask selects the shared default client.
    public AdQualityReporter(Function0<OkHttpClient> clientProvider, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? (Function0<OkHttpClient>) () -> Companion.getDefaultClient() : clientProvider);
    }

    public AdQualityReporter() {
        // Mask 1 makes the bridge constructor use the shared lazy client, so the null provider
        // here is never stored.
        this((Function0<OkHttpClient>) null, 1, (DefaultConstructorMarker) null);
    }

    public void setIdentity(@NotNull String projectId, @NotNull String environment) {
        this.identity = new Identity(projectId, environment);
    }

    public void onConfigurationChanged(@NotNull AdQualityConfig config) {
        this.config = config;
    }

    public void report(@NotNull String eventName, @NotNull Map<String, String> payload) {
        if (eventName.equals("ads:quality")) {
            // A single snapshot keeps the flag, URL and timeout checks consistent even if
            // onConfigurationChanged runs during this call.
            AdQualityConfig snapshot = this.config;
            if (snapshot.getEnabled() && snapshot.getEnableReporting()) {
                String reportingUrl = snapshot.getReportingURL();
                // An empty URL string is treated the same as no URL.
                if (reportingUrl.length() <= 0) {
                    reportingUrl = null;
                }

                HttpUrl parsed;
                if (reportingUrl != null) {
                    parsed = null;
                    try {
                        // A malformed string ends in the catch below, leaving parsed null.
                        parsed = HttpUrl.get(reportingUrl);
                    } catch (IllegalArgumentException e) {
                        // malformed URL, treated as missing
                    }
                    // Plain http URLs are rejected as well, so only https endpoints ever get a
                    // request.
                    if (parsed == null || !parsed.isHttps()) {
                        parsed = null;
                    }
                } else {
                    parsed = null;
                }

                if (parsed == null) {
                    // This one warning covers a missing, malformed or non-https URL, and nothing
                    // is sent.
                    WildLogger.INSTANCE.log("[Analytics] ad quality reporting URL is not a valid https endpoint", LogLevel.WARNING);
                } else {
                    String body = this.encodedBody(payload);
                    // A null body means creative_id was missing or empty; the event is dropped
                    // without any log entry.
                    if (body != null) {
                        // Only a finite, positive timeout is used; otherwise the default config's value applies.
                        double reportingTimeoutSeconds = snapshot.getReportingTimeoutSeconds();
                        Double timeoutSeconds = null;
                        // The abs check rejects NaN and both infinities, and the second check
                        // rejects zero and negatives. For example, 2.5 becomes 2500 ms, while NaN,
                        // -1 or 0 fall back to the fresh config's timeout.
                        if (Math.abs(reportingTimeoutSeconds) <= Double.MAX_VALUE && reportingTimeoutSeconds > 0.0) {
                            timeoutSeconds = reportingTimeoutSeconds;
                        }

                        double effectiveSeconds = timeoutSeconds != null ? timeoutSeconds : new AdQualityConfig().getReportingTimeoutSeconds();
                        long timeoutMillis = (long) (effectiveSeconds * 1000);
                        // Very small values truncate to zero (0.0004 s gives 0.4 ms, cast to 0),
                        // so the timeout is raised to 1 ms.
                        if (timeoutMillis < 1L) {
                            timeoutMillis = 1L;
                        }

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(parsed);
                        byte[] bytes = body.getBytes(Charsets.UTF_8);
                        int byteCount = bytes.length;
                        // Checks that offset 0 and count byteCount fit the array; here this always
                        // holds, because the count is the array's own length.
                        Util.checkOffsetAndCount(bytes.length, 0, byteCount);
                        requestBuilder.method("POST", RequestBody.create(bytes, JSON, 0, byteCount));
                        Request request = requestBuilder.build();
                        // The timeout goes onto a new client built from the provider's client
                        // builder, not onto the provider's client itself, so it applies only to
                        // this request.
                        OkHttpClient.Builder clientBuilder = this.clientProvider.invoke().newBuilder();
                        clientBuilder.callTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
                        OkHttpClient client = clientBuilder.build();
                        client.newCall(request).enqueue(new Callback() {
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                // Only the exception's class name is logged, not its message.
                                WildLogger.INSTANCE.log("[Analytics] ad quality report failed reason=".concat(e.getClass().getSimpleName()), LogLevel.WARNING);
                            }

                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                int status = response.code();
                                // If logging throws, closeFinally closes the response with that
                                // failure attached and the failure is rethrown. Otherwise the
                                // response is closed after the try.
                                try {
                                    if (response.isSuccessful()) {
                                        WildLogger.INSTANCE.log("[Analytics] ad quality report delivered status=" + status, LogLevel.DEBUG);
                                    } else {
                                        WildLogger.INSTANCE.log("[Analytics] ad quality report rejected status=" + status, LogLevel.WARNING);
                                    }
                                } catch (Throwable failure) {
                                    CloseableKt.closeFinally(response, failure);
                                    throw failure;
                                }
                                response.close();
                            }
                        });
                    }
                }
            }
        }
    }

    private final String encodedBody(Map<String, String> payload) {
        // Returns null when creative_id is absent or empty, and otherwise a JSON object string;
        // every other payload entry except matching app-store keys is left out.
        String creativeId = payload.get("creative_id");
        if (creativeId == null) {
            return null;
        } else {
            if (creativeId.length() <= 0) {
                creativeId = null;
            }

            if (creativeId == null) {
                return null;
            } else {
                Identity identity = this.identity;
                // project_id, environment and creative_id are always present. Until setIdentity is
                // called, they take the identity set in the constructor.
                Map fields = MapsKt.mutableMapOf(new Pair[]{new Pair("project_id", JsonElementKt.JsonPrimitive(identity.projectId)), new Pair("environment", JsonElementKt.JsonPrimitive(identity.environment)), new Pair("creative_id", JsonElementKt.JsonPrimitive(creativeId))});
                Map<String, String> appStoreIds = new LinkedHashMap<>();

                // The first pass picks matching keys in the payload's iteration order; the
                // LinkedHashMap keeps that order when they are appended to the JSON fields.
                for (Map.Entry<String, String> entry : payload.entrySet()) {
                    if (Companion.isAdvertisedAppKey$core_release(entry.getKey())) {
                        appStoreIds.put(entry.getKey(), entry.getValue());
                    }
                }

                for (Map.Entry<String, String> entry : appStoreIds.entrySet()) {
                    String key = entry.getKey();
                    fields.put(key, JsonElementKt.JsonPrimitive(entry.getValue()));
                }

                // Example: {creative_id: "c1", app_store_id_42: "x", foo: "y"} yields project_id,
                // environment, creative_id "c1" and app_store_id_42 "x"; foo is dropped.
                return (new JsonObject(fields)).toString();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        private final OkHttpClient getDefaultClient() {
            return AdQualityReporter.defaultClientDelegate.getValue();
        }

        public final boolean isAdvertisedAppKey$core_release(@NotNull String key) {
            if (StringsKt.startsWith(key, AdQualityReporter.APP_STORE_ID_KEY_PREFIX, false)) {
                String suffix = StringsKt.removePrefix(key, AdQualityReporter.APP_STORE_ID_KEY_PREFIX);
                // An empty suffix is rejected, so the bare prefix never matches.
                if (suffix.length() > 0) {
                    for (int i = 0; i < suffix.length(); i++) {
                        // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0–9.
                        if (!Character.isDigit(suffix.charAt(i))) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
