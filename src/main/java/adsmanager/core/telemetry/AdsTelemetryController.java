/*
 * Extends the event-counting and error-reporting telemetry interface with control over its
 * lifecycle: starting with an identity, applying a config, setting session keys, and foreground
 * and background notifications.
 */
package adsmanager.core.telemetry;

import adsmanager.core.analytics.SdkSessionKeys;
import adsmanager.core.configuration.TelemetryConfig;

import org.jetbrains.annotations.NotNull;

public interface AdsTelemetryController extends AdsTelemetry {
    void start(@NotNull TelemetryIdentity identity);

    void applyConfig(@NotNull TelemetryConfig config);

    void setSessionKeys(@NotNull SdkSessionKeys sessionKeys);

    void onForeground();

    void onBackground();
}
