package adsmanager.core.mediation;

import adsmanager.core.internal.LoadTrigger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.ho4;
import tennis.core.ij0;
import tennis.core.y41;

/**
 * Receives load triggers, unit registration and show completion; only snapshots has a default
 * implementation.
 */
public interface CacheCoordinator {

    @NotNull
    default List<AdUnitLoadStateSnapshot> snapshots() {
        return y41.a;
    }

    void onAdShowFinished(@NotNull String str, @NotNull LoadTrigger loadTrigger);

    void onStop();

    void onTrigger(@NotNull LoadTrigger loadTrigger);

    void onUnitRegistered(@NotNull IWildFullScreenAd iWildFullScreenAd);

    @Nullable
    Object requestUnit(@NotNull String str, @NotNull LoadTrigger loadTrigger, @NotNull ij0<? super ho4> continuation);
}
