/*
 * Drives one shared cache controller for all coordinator calls. Triggers and show ends both
 * restart the legacy cache, ignoring the reason and ad unit id, while per-unit requests use the
 * controller's suspending loader. Snapshots mix each ad's own flags with controller-wide retry
 * state.
 */
package adsmanager.core.mediation;

import adsmanager.core.api.AdError;
import adsmanager.core.api.AdType;
import adsmanager.core.internal.LoadTrigger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import tennis.core.Continuation;
import tennis.core.CoroutineSingletons;
import tennis.core.Unit;

/**
 * [CacheCoordinator] for full-screen formats that forwards every call to
 * [WildFullScreenAdCacheController]:
 *
 *  - Trigger    → [WildFullScreenAdCacheController.startLegacyCache].
 *  - Show-done  → startLegacyCache.
 *  - requestUnit→ [WildFullScreenAdCacheController.legacyLoadSpecificAdUnit].
 */
public final class FullScreenCacheCoordinator implements CacheCoordinator {
    /**
     * The only state held; every method reads or drives this controller.
     */
    public final WildFullScreenAdCacheController cacheController;

    public FullScreenCacheCoordinator(@NotNull WildFullScreenAdCacheController cacheController) {
        this.cacheController = cacheController;
    }

    @Override public void onTrigger(@NotNull LoadTrigger reason) { cacheController.startLegacyCache(); }

    @Override public void onAdShowFinished(@NotNull String adUnitId, @NotNull LoadTrigger reason) {
        cacheController.startLegacyCache();
    }

    /**
     * Nothing is recorded here; snapshots read ads back from the controller instead.
     */
    @Override public void onUnitRegistered(@NotNull IWildFullScreenAd unit) {}

    @Override public void onStop() {}

    @Override
    public Object requestUnit(@NotNull String adUnitId, @NotNull LoadTrigger reason,
                              @NotNull Continuation continuation) {
        // A suspended load hands the marker back so the caller resumes later; an immediate result
        // is replaced by Unit.
        Object result = cacheController.legacyLoadSpecificAdUnit(adUnitId, continuation);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    @NotNull public List<AdUnitLoadStateSnapshot> snapshots() {
        // One snapshot per ad the cache controller holds.
        List<AdUnitLoadStateSnapshot> out = new ArrayList<>();
        // An empty ad list gives an empty snapshot list.
        for (IWildFullScreenAd ad : cacheController.getAds$core_release()) {
            String id = ad.getAdUnitConfig().getAdUnitId();
            AdType adType = ad.getAdType();
            AdUnitLoadStateSnapshot.State state;
            // Precedence: ready wins, then loading (RETRYING if an earlier error exists), then a
            // controller-wide pending retry, then FAILED or IDLE by last error; e.g. an idle ad
            // with an error and no pending retry gives FAILED.
            if (ad.isReady()) state = AdUnitLoadStateSnapshot.State.READY;
            else if (ad.isLoading()) state = ad.getLastLoadError() != null
                    ? AdUnitLoadStateSnapshot.State.RETRYING : AdUnitLoadStateSnapshot.State.LOADING;
            else if (cacheController.isRetryPending()) state = AdUnitLoadStateSnapshot.State.RETRYING;
            else state = ad.getLastLoadError() != null
                    ? AdUnitLoadStateSnapshot.State.FAILED : AdUnitLoadStateSnapshot.State.IDLE;
            // Retry count and delay come from the controller, not the ad; a delay of 0 or less
            // becomes null, as do the error fields without a last error and eCPM without ad info.
            out.add(new AdUnitLoadStateSnapshot(
                    id, adType, state,
                    cacheController.getRetryCount$core_release(), null,
                    cacheController.lastRetryDelayMs > 0 ? cacheController.lastRetryDelayMs : null,
                    false,
                    ad.getLastLoadError() != null ? ad.getLastLoadError().errorCode() : null,
                    ad.getLastLoadError() != null ? ad.getLastLoadError().getMediationCode() : null,
                    ad.getCurrentBidFloor(),
                    ad.getAdInfo() != null ? ad.getAdInfo().getEcpm() : null,
                    ad.getAdUnitConfig().isEnabledWithBidFloor(),
                    ad.getAutoRetriesDisabled(), ad.getB2bLoadDisabled(), ad.isReady()));
        }
        return out;
    }
}
