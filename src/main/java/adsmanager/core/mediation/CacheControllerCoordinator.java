/*
 * Adapts the cache controller to the CacheCoordinator interface. A finished show and any load
 * trigger both start a fan-out caching pass, a request for one unit goes to
 * fanOutLoadSpecificAdUnit, and stop and registration events are ignored. snapshots builds one
 * status record per cached ad from that ad's own flags plus retry counters held once on the
 * controller, so those retry values are identical across units.
 */
package adsmanager.core.mediation;

import adsmanager.core.api.AdType;
import adsmanager.core.internal.LoadTrigger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * `CacheCoordinator` backed by the existing cache controller.
 */
public final class CacheControllerCoordinator implements CacheCoordinator {

    public final @NotNull WildFullScreenAdCacheController cacheController;

    public CacheControllerCoordinator(final @NotNull WildFullScreenAdCacheController cacheController) {
        this.cacheController = cacheController;
    }

    @Override
    public void onAdShowFinished(final @NotNull String fromAdUnitShown, final @NotNull LoadTrigger forTrigger) {
        // The shown ad unit and the trigger are not used; every finish leads to the same pass.
        cacheController.startFanOutCache();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onTrigger(final @NotNull LoadTrigger forTrigger) {
        // Every trigger kind is handled the same way.
        cacheController.startFanOutCache();
    }

    @Override
    public void onUnitRegistered(final @NotNull IWildFullScreenAd forUnit) {
    }

    @Override
    @Nullable
    public Object requestUnit(@NotNull String adUnitId, @NotNull LoadTrigger trigger, @NotNull Continuation $completion) {
        // A suspended load returns the COROUTINE_SUSPENDED marker, which is passed up so the
        // caller resumes later; any other result is discarded and Unit returned.
        final Object loaded = cacheController.fanOutLoadSpecificAdUnit$core_release(adUnitId, $completion);
        return loaded == CoroutineSingletons.COROUTINE_SUSPENDED ? loaded : Unit.INSTANCE;
    }

    @Override
    @NotNull
    public List<@NotNull AdUnitLoadStateSnapshot> snapshots() {
        final Iterable<IWildFullScreenAd> ads = cacheController.getAds$core_release();
        final List<AdUnitLoadStateSnapshot> snapshots = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ads, 10));
        for (final IWildFullScreenAd ad : ads) {
            AdType adType = ad.getAdType();
            Integer localRetryCount = null;
            // The delay is controller-wide, and a value of 0 or less is reported as null.
            long localRetryDelayMs = cacheController.getLastRetryDelayMs();
            AdUnitLoadStateSnapshot.State stateVal;
            // Ready always wins. A loading ad with a previous error counts as RETRYING; an idle ad
            // is RETRYING whenever the controller has a retry pending, otherwise FAILED with an
            // error and IDLE without.
            if (ad.isReady()) {
                stateVal = AdUnitLoadStateSnapshot.State.READY;
            } else if (ad.isLoading()) {
                stateVal = ad.getLastLoadError() != null ? AdUnitLoadStateSnapshot.State.RETRYING : AdUnitLoadStateSnapshot.State.LOADING;
            } else {
                stateVal = cacheController.isRetryPending$core_release() ? AdUnitLoadStateSnapshot.State.RETRYING : ad.getLastLoadError() != null ? AdUnitLoadStateSnapshot.State.FAILED : AdUnitLoadStateSnapshot.State.IDLE;
            }
            // currentRetryCount comes from the controller, exhaustedRetryCount is always null,
            // retryPending and lifecycleTornDown are always false, and initialLoadComplete simply
            // mirrors isReady.
            snapshots.add(new AdUnitLoadStateSnapshot(
                /* adUnitId =*/ ad.getAdUnitConfig().getAdUnitId(),
                /* adType =*/ adType,
                /* state =*/ stateVal,
                /* currentRetryCount =*/ cacheController.getRetryCount$core_release(),
                /* exhaustedRetryCount =*/ localRetryCount,
                /* lastRetryDelayMs =*/ localRetryDelayMs > 0L ? Long.valueOf(localRetryDelayMs) : null,
                /* retryPending =*/ false,
                /* lastErrorCode =*/ ad.getLastLoadError() != null ? ad.getLastLoadError().errorCode() : null,
                /* lastMediationCode =*/ ad.getLastLoadError() != null ? ad.getLastLoadError().getMediationCode() : null,
                /* currentBidFloor =*/ ad.getCurrentBidFloor(),
                /* lastLoadedEcpmUsd =*/ ad.getAdInfo() != null ? ad.getAdInfo().getEcpm() : null,
                /* bidFloorConfigured =*/ ad.getAdUnitConfig().isEnabledWithBidFloor(),
                /* autoRetriesDisabled =*/ ad.getAutoRetriesDisabled(),
                /* b2bLoadDisabled =*/ ad.getB2bLoadDisabled(),
                /* initialLoadComplete =*/ ad.isReady(),
                /* lifecycleTornDown =*/ false));
        }
        return snapshots;
    }
}
