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

import tennis.ads.au2;
import tennis.ads.b72;
import tennis.ads.ej1;
import tennis.ads.hg3;
import tennis.ads.jg3;
import tennis.ads.ll4;
import tennis.ads.mh2;
import tennis.ads.nr0;
import tennis.ads.ph3;
import tennis.ads.s60;
import tennis.ads.tt8;
import tennis.ads.uk_2;
import tennis.ads.us5;
import tennis.ads.vb3;
import tennis.ads.y54;
import tennis.ads.y90;
import tennis.ads.zt2;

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
    private static final mh2 JSON = tt8.p("application/json");

    /** Transient upstream conditions: defer rather than shed. */
    private static final Set<Integer> RETRYABLE_STATUSES = uk_2.l0(new Integer[]{429, 502, 503, 504});

    /**
     * createDefaultClient runs on the first getValue, and every transport using the default
     * provider then shares that same client.
     */
    private static final b72 defaultClientDelegate = new y54(OtlpHttpTransport::createDefaultClient);

    private static au2 initDefaultClient() {
        return Companion.getDefaultClient();
    }
    private static au2 createDefaultClient() {
        zt2 builder = new zt2();
        TimeUnit unit = TimeUnit.SECONDS;
        // A 15-second value from ll4.b is set on the builder before the client is built from it.
        builder.v = ll4.b(15L, unit);
        return new au2(builder);
    }

    private final ej1 clientProvider;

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

    public OtlpHttpTransport(@NotNull ej1 clientProvider) {
        this.clientProvider = clientProvider;
    }

    public OtlpHttpTransport(ej1 clientProvider, int mask, nr0 marker) {
        // When bit 0 of mask is set, the passed provider is ignored and the shared default client
        // is used; the no-argument constructor always sets that bit.
        this((mask & 1) != 0 ? OtlpHttpTransport::initDefaultClient : clientProvider);
    }

    public OtlpHttpTransport() {
        this(null, 1, null);
    }

    private final TelemetryExportResult post(String url, String json) {
        try {
            y90 builder = new y90(7);
            builder.E(url);
            byte[] bytes = json.getBytes(s60.a);
            int length = bytes.length;
            // Offset 0 and the full length pass the whole byte array to ll4.c before the body is
            // built from it.
            ll4.c(bytes.length, 0, length);
            builder.v("POST", new jg3(JSON, length, bytes));
            hg3 request = builder.j();
            ph3 response = new vb3((au2) clientProvider.invoke(), request).e();

            TelemetryExportResult httpResponse;
            try {
                // If classify itself throws, us5.f receives the response and the error, then the
                // error is rethrown to the outer catch, which reports Retryable.
                httpResponse = classify(response.d);
            } catch (Throwable classifyError) {
                try {
                    us5.f(response, classifyError);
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
     * taking nr0 ignores its argument.
     */
    public static final class Companion {
        @NotNull
        public final Set<Integer> getRETRYABLE_STATUSES() {
            return OtlpHttpTransport.RETRYABLE_STATUSES;
        }

        private Companion() {
        }

        private final au2 getDefaultClient() {
            return (au2) OtlpHttpTransport.defaultClientDelegate.getValue();
        }

        public Companion(nr0 marker) {
            this();
        }
    }
}
