/*
 * Receives the calls Telemetry forwards: each create method registers an instrument and returns
 * the name that later addCounter, observeHistogram and setGauge calls use, with tags and buckets
 * passed as JSON strings.
 */
package com.beltatia.platform.core.telemetry;

import org.jetbrains.annotations.NotNull;

public interface IAndroidTelemetryObserver {
    @NotNull
    String createCounter(@NotNull String name, @NotNull String description, @NotNull String unit, @NotNull String tags);

    @NotNull
    String createGauge(@NotNull String name, @NotNull String description, @NotNull String unit, @NotNull String tags);

    @NotNull
    String createHistogram(@NotNull String name, @NotNull String description, @NotNull String unit, @NotNull String tags, @NotNull String buckets);

    void addCounter(@NotNull String name, int value, @NotNull String tags);

    void observeHistogram(@NotNull String name, double value, @NotNull String tags);

    void setGauge(@NotNull String name, int value, @NotNull String tags);
}
