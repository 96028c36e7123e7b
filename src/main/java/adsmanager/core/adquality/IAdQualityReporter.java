/*
 * The contract for delivering ad-quality events: identity and configuration are supplied first,
 * then report sends a named event with a string payload.
 */
package adsmanager.core.adquality;

import adsmanager.core.configuration.AdQualityConfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAdQualityReporter {
    void setIdentity(@NotNull String projectId, @NotNull String environment);

    void onConfigurationChanged(@NotNull AdQualityConfig config);

    void report(@NotNull String eventName, @NotNull Map<String, String> payload);
}
