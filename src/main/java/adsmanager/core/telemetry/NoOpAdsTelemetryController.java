/*
 * Provides one shared controller that accepts every telemetry, configuration and lifecycle call
 * and does nothing with it. Callers that need an AdsTelemetryController can be given one with no
 * effects. The private constructor keeps INSTANCE as the only object.
 */
package adsmanager.core.telemetry;

import adsmanager.core.analytics.SdkSessionKeys;
import adsmanager.core.configuration.TelemetryConfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoOpAdsTelemetryController implements AdsTelemetryController {
    @NotNull
    public static final NoOpAdsTelemetryController INSTANCE = new NoOpAdsTelemetryController();

    private NoOpAdsTelemetryController() {
    }

    @Override
    public void countEvent(@NotNull String name, @NotNull Map<String, String> attrs) {
    }

    @Override
    public void reportError(@NotNull TelemetryErrorCode code, @NotNull String message, @Nullable Throwable throwable) {
    }

    /**
     * Start has no effect here, so the other calls need no order and can come before it or without
     * it.
     */
    @Override
    public void start(@NotNull TelemetryIdentity identity) {
    }

    @Override
    public void applyConfig(@NotNull TelemetryConfig config) {
    }

    @Override
    public void setSessionKeys(@NotNull SdkSessionKeys sessionKeys) {
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
    }
}
