/*
 * Sends telemetry out of the process: logs and metrics each go as a string payload with a session
 * id, and each call returns a TelemetryExportResult.
 */
package adsmanager.core.telemetry;

import org.jetbrains.annotations.NotNull;

public abstract interface TelemetryTransport {
    @NotNull
    public abstract TelemetryExportResult postLogs(@NotNull String sessionId, @NotNull String payload);
    
    @NotNull
    public abstract TelemetryExportResult postMetrics(@NotNull String sessionId, @NotNull String payload);
}
