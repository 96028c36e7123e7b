/*
 * Internal contract for the placement manager: lifecycle callbacks from a LifecycleOwner, metadata
 * and config intake, per-placement state queries, show-eligibility checks that return an optional
 * AdError, and counters for impressions, ad closes and the daily impression reset.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdError;
import adsmanager.core.api.AdType;
import adsmanager.core.api.IWildAdsMetadata;
import adsmanager.core.api.PlacementState;
import adsmanager.core.configuration.IConfigObserver;
import adsmanager.core.configuration.WildAdsConfig;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import androidx.lifecycle.LifecycleOwner;


/**
 * Internal interface for placement management lifecycle. This interface exposes lifecycle methods
 * and state management that should not be part of the public API surface.
 */
public interface IPlacementManager extends IConfigObserver {

    void onStart(@NotNull LifecycleOwner owner);

    void onStop(@NotNull LifecycleOwner owner);

    void setMetadata(@NotNull IWildAdsMetadata metadata);

    /**
     * Returns a count of seconds, as an int, until the daily impression count resets.
     */
    int secondsToResetDailyImpressionCount();

    @Nullable
    WildAdsConfig getAdsConfig();

    @Nullable
    List<PlacementState> getAllPlacementStates();

    @Nullable
    PlacementState getPlacementState(@NotNull String placementId, @NotNull AdType adType);

    @Nullable
    AdError canShowPlacement(@NotNull String placementId, @NotNull AdType adType);

    /**
     * Banners have their own check keyed only by placement id, with no AdType.
     */
    @Nullable
    AdError canShowBanner(@NotNull String placementId);

    void incrementImpressionCount(@NotNull String placementId);

    void adClosed(@NotNull String placementId, @NotNull AdType adType);
}
