/*
 * String constants naming telemetry tag keys, from ad network and ad type to error code and
 * failure reason; the private constructor leaves INSTANCE as the only object, and the keys are
 * read as static fields.
 */
package adsmanager.core.telemetry;

import org.jetbrains.annotations.NotNull;

public final class TelemetryTagKeys {
    @NotNull
    public static final String AD_NETWORK = "ad_network";
    @NotNull
    public static final String AD_TYPE = "ad_type";
    @NotNull
    public static final String CONFIG_SOURCE = "config_source";
    @NotNull
    public static final String ERROR_CODE = "error_code";
    @NotNull
    public static final String FAILURE_REASON = "failure_reason";
    @NotNull
    public static final TelemetryTagKeys INSTANCE = new TelemetryTagKeys();
    @NotNull
    public static final String PLACEMENT_AD_TYPE = "placement_ad_type";
    @NotNull
    public static final String REASON = "reason";

    private TelemetryTagKeys() {
    }
}
