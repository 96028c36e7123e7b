/*
 * Copies the banner settings from a CostAdjustedConfig and clamps each one into a usable range
 * when the object is built. Callers then only read bounded values through plain getters. Nothing
 * can change after construction.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.configuration.CostAdjustedConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Cost-adjusted config values for the banner basis, sanitized once.
 */
public final class BannerBasisSettings {

    private final int bufferSize;
    private final double bannerBufferEntryTtlSeconds;
    private final double bannerDurationCeilSeconds;
    private final double bannerDurationFloorSeconds;
    private final double loadGraceSeconds;

    public BannerBasisSettings(@NotNull CostAdjustedConfig config) {
        // A configured size of zero or below becomes 1, so a buffer always has room for at least
        // one entry.
        this.bufferSize = Math.max(1, config.getBannerBufferSize());
        // The TTL and the ceiling each have a minimum of one second, for example a configured 0.2
        // becomes 1.0.
        this.bannerBufferEntryTtlSeconds = Math.max(config.getBannerBufferEntryTtlSeconds(), 1.0);
        this.bannerDurationCeilSeconds = Math.max(config.getBannerDurationCeilSeconds(), 1.0);
        // This must run after the ceiling is assigned, because the floor is bounded by the clamped
        // ceiling. A floor of -5 becomes 0, and a floor of 45 with a ceiling of 30 becomes 30, so
        // the floor never exceeds the ceiling.
        this.bannerDurationFloorSeconds = Math.min(Math.max(config.getBannerDurationFloorSeconds(), 0.0), this.bannerDurationCeilSeconds);
        // A negative grace period becomes zero. Larger values pass through unchanged.
        this.loadGraceSeconds = Math.max(config.getBannerLoadGraceSeconds(), 0.0);
    }

    public final int getBufferSize() {
        return this.bufferSize;
    }

    public final double getBannerBufferEntryTtlSeconds() {
        return this.bannerBufferEntryTtlSeconds;
    }

    public final double getLoadGraceSeconds() {
        return this.loadGraceSeconds;
    }

    public final double getBannerDurationFloorSeconds() {
        return this.bannerDurationFloorSeconds;
    }

    public final double getBannerDurationCeilSeconds() {
        return this.bannerDurationCeilSeconds;
    }
}
