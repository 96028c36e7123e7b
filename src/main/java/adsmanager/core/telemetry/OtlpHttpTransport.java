/*
 * Sends telemetry JSON by HTTP POST to a base URL with /v1/logs or /v1/metrics appended and turns
 * the outcome into a TelemetryExportResult. The client comes from clientProvider, by default a
 * shared client built once through a lazy delegate. Status 2xx maps to Delivered, 429, 502, 503
 * and 504 map to Retryable, and other codes map to Rejected carrying the code. Any thrown error
 * also becomes Retryable, so postLogs and postMetrics never pass an exception to their callers.
 */
package adsmanager.core.telemetry;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * Ships an OTLP/JSON body to {@code <base>/v1/logs} or {@code <base>/v1/metrics}.
 *
 * <p>The default HTTP client is created lazily on first use. Any failure of a post is caught,
 * logged and reported as retryable.
 */
public final class OtlpHttpTransport implements TelemetryTransport {

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final MediaType JSON = MediaType.get("application/json");

    /** Transient upstream conditions: defer rather than shed. */
    private static final Set<Integer> RETRYABLE_STATUSES = SetsKt.setOf(new Integer[]{429, 502, 503, 504});

    /**
     * createDefaultClient runs on the first getValue, and every transport using the default
     * provider then shares that same client.
     */
    private static final Lazy<OkHttpClient> defaultClientDelegate = LazyKt.lazy(OtlpHttpTransport::createDefaultClient);

    private static OkHttpClient initDefaultClient() {
        return Companion.getDefaultClient();
    }
    private static OkHttpClient createDefaultClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // A 15-second call timeout is set on the builder before the client is built from it.
        builder.callTimeout(15L, unit);
        return builder.build();
    }

    private final Function0<OkHttpClient> clientProvider;

    /**
     * Example: 204 gives Delivered, 503 gives Retryable with a debug log, and 404 gives
     * Rejected(404) with a warning log.
     */
    private final TelemetryExportResult classify(int code) {
        if (200 <= code && code < 300) {
            return TelemetryExportResult.Delivered.INSTANCE;
        }
        if (RETRYABLE_STATUSES.contains(code)) {
            WildLogger.INSTANCE.log("[Analytics] telemetry flush deferred status=" + code, LogLevel.DEBUG);
            return TelemetryExportResult.Retryable.INSTANCE;
        }
        WildLogger.INSTANCE.log("[Analytics] telemetry flush rejected status=" + code, LogLevel.WARNING);
        return new TelemetryExportResult.Rejected(code);
    }

    public OtlpHttpTransport(@NotNull Function0<OkHttpClient> clientProvider) {
        this.clientProvider = clientProvider;
    }

    public OtlpHttpTransport(Function0<OkHttpClient> clientProvider, int mask, DefaultConstructorMarker marker) {
        // When bit 0 of mask is set, the passed provider is ignored and the shared default client
        // is used; the no-argument constructor always sets that bit.
        this((mask & 1) != 0 ? OtlpHttpTransport::initDefaultClient : clientProvider);
    }

    public OtlpHttpTransport() {
        this(null, 1, null);
    }

    private final TelemetryExportResult post(String url, String json) {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            byte[] bytes = json.getBytes(Charsets.UTF_8);
            int length = bytes.length;
            // Offset 0 and the full length pass the whole byte array to checkOffsetAndCount before the body is
            // built from it.
            Util.checkOffsetAndCount(bytes.length, 0, length);
            builder.method("POST", RequestBody.create(bytes, JSON, 0, length));
            Request request = builder.build();
            Response response = clientProvider.invoke().newCall(request).execute();

            TelemetryExportResult httpResponse;
            try {
                // If classify itself throws, closeFinally receives the response and the error, then the
                // error is rethrown to the outer catch, which reports Retryable.
                httpResponse = classify(response.code());
            } catch (Throwable classifyError) {
                try {
                    CloseableKt.closeFinally(response, classifyError);
                } catch (Throwable closeError) {
                    WildLogger.INSTANCE.log("[Analytics] telemetry flush failed reason="
                            .concat(closeError.getClass().getSimpleName()), LogLevel.DEBUG);
                    return TelemetryExportResult.Retryable.INSTANCE;
                }

                throw classifyError;
            }

            // On the normal path the response is closed after only its status has been read.
            response.close();
            return httpResponse;
        } catch (Throwable error) {
            // This catch covers request building, the client call and a rethrown classify error
            // alike, and only the error's simple class name is logged.
            WildLogger.INSTANCE.log("[Analytics] telemetry flush failed reason="
                    .concat(error.getClass().getSimpleName()), LogLevel.DEBUG);
            return TelemetryExportResult.Retryable.INSTANCE;
        }
    }

    @NotNull
    @Override
    public TelemetryExportResult postLogs(@NotNull String baseUrl, @NotNull String bodyJson) {
        return this.post(baseUrl + "/v1/logs", bodyJson);
    }

    @NotNull
    @Override
    public TelemetryExportResult postMetrics(@NotNull String baseUrl, @NotNull String bodyJson) {
        return this.post(baseUrl + "/v1/metrics", bodyJson);
    }

    /**
     * Static access to RETRYABLE_STATUSES and to the lazily built default client; the constructor
     * taking the marker ignores its argument.
     */
    public static final class Companion {
        @NotNull
        public final Set<Integer> getRETRYABLE_STATUSES() {
            return OtlpHttpTransport.RETRYABLE_STATUSES;
        }

        private Companion() {
        }

        private final OkHttpClient getDefaultClient() {
            return OtlpHttpTransport.defaultClientDelegate.getValue();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
