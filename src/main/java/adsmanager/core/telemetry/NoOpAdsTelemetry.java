/*
 * Provides one shared telemetry object whose event counting and error reporting discard their
 * input. The private constructor keeps INSTANCE as the only object.
 */
package adsmanager.core.telemetry;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoOpAdsTelemetry implements AdsTelemetry {
    @NotNull
    public static final NoOpAdsTelemetry INSTANCE = new NoOpAdsTelemetry();

    private NoOpAdsTelemetry() {
    }

    @Override
    public void countEvent(@NotNull String name, @NotNull Map<String, String> attrs) {
    }

    @Override
    public void reportError(@NotNull TelemetryErrorCode code, @NotNull String message, @Nullable Throwable throwable) {
    }
}
