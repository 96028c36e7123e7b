/*
 * Contract for a config-observing component that is told the resolved LoadBehavior, records the
 * latest cached and impression eCPM per ad type, and derives an optional BidFloor per ad type and
 * line, plus analytics params and a debug snapshot.
 */
package adsmanager.core.internal;

import adsmanager.core.analytics.BidFloorParams;
import adsmanager.core.api.AdType;
import adsmanager.core.configuration.IConfigObserver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Pair;

/**
 * Per-[AdType] bid floor calculation, fed with the latest cached and impression eCPMs.
 */
public interface IBidFloorCalculator extends IConfigObserver {

    void onLoadBehaviorResolved(@NotNull LoadBehavior behavior);

    void recordLatestECPMCached(@NotNull AdType adType, double ecpm);

    void recordLatestECPMImpression(@NotNull AdType adType, double ecpm);

    /** Pair.first is the base eCPM, Pair.second the floor; null when the type's floor is off. */
    @Nullable
    Pair<Double, Double> calculateBidFloor(@NotNull AdType adType, int line);

    @NotNull
    BidFloorParams getParams(@NotNull AdType adType);

    @NotNull
    BidFloorDebugSnapshot getDebugSnapshot();
}
