/*
 * Fixed set of error codes, each carrying a source area string read through getSource. Several
 * codes share one area, such as the six mediation codes, and getEntries returns a holder built
 * once from values().
 */
package adsmanager.core.telemetry;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * SDK error codes, each tagged with the source area it belongs to.
 */
public enum TelemetryErrorCode {
    INVALID_PLAYER_ID_INIT("init"),
    INVALID_PLAYER_ID_UPDATE("init"),
    CONFIG_DECODE_FAILED("config"),
    CONFIG_API_RESPONSE_ERROR("config"),
    WEBVIEW_PRELOAD_FAILED("mediation"),
    MAX_CONFIG_MISSING("mediation"),
    LEVELPLAY_CONFIG_MISSING("mediation"),
    X3M_CONFIG_MISSING("mediation"),
    APS_INIT_FAILED("mediation"),
    APPHARBR_INIT_FAILED("mediation"),
    SINGULAR_REVENUE_FAILED("analytics"),
    FIREBASE_IMPRESSION_FAILED("analytics");

    private static final EnumEntries<TelemetryErrorCode> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    private final String source;

    /**
     * The source is fixed per constant, so adding a code means choosing its area in the constant's
     * declaration.
     */
    TelemetryErrorCode(final String source) {
        this.source = source;
    }

    @NotNull
    public static EnumEntries<TelemetryErrorCode> getEntries() {
        return ENTRIES;
    }

    @NotNull
    public final String getSource() {
        return source;
    }
}
