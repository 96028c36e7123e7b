/*
 * Extension functions that let developer tools read state from WildlifeAdsManager and drive its
 * internals. Most of them check `initialized` first and return an empty list, null, false or the
 * "—" placeholder before calling mediation, placementManager or bidFloorCalculator, so a debug
 * panel can poll them safely before setup finishes. A few call configController, mediation or
 * ConsentManager directly with no such check: the ad info lookup, ad unit loading, config refresh,
 * recovery, forced degradation and consent clearing. debugSnapshot gathers the readiness and
 * config fields into one SdkDebugState. It reports interstitial and rewarded readiness as false
 * until initialization.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.BidFloorDebugSnapshot
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.CacheLimitDebugSnapshot
import adsmanager.core.mediation.WildAdInfo

/** Snapshot of the [WildlifeAdsManager] state for debug panels. */
fun WildlifeAdsManager.debugSnapshot(): SdkDebugState =
    SdkDebugState(
        initialized = initialized,
        initializing = isInitializing.value,
        configSource = configController.getCurrentSource().value,
        degraded = configController.isDegraded(),
        configAgeMs = configController.getConfigAgeMs(),
        showingFullScreenAd = mediation.isShowingFullScreenAd(),
        playerId = configController.getPlayerId(),
        mediation = adsConfig?.mediation?.toString() ?: "—",
        interstitialReady = initialized && mediation.isInterstitialAdReady(),
        rewardedReady = initialized && mediation.isRewardedAdCached(),
        forceConfigError = SdkDebugHooks.INSTANCE.forceConfigError,
        forceMediationError = SdkDebugHooks.INSTANCE.forceMediationError,
        userConsent = ConsentManager.getUserConsent(),
    )

/**
 * Per-ad-unit load states from mediation, or an empty list before initialization so a panel can
 * render an empty table without special cases.
 */
fun WildlifeAdsManager.getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> {
    if (!initialized) return emptyList()
    return mediation.getLoadStateSnapshots()
}

/** Ad info for [adsId] of the given [adType], or null. */
fun WildlifeAdsManager.getWildAdInfoForAd(adsId: String, adType: AdType): WildAdInfo? =
    mediation.getSpecificAdInfo(adsId, adType)

/**
 * Launches the creative check dashboard. Returns false when the SDK isn't
 * initialised, otherwise the result reported by mediation.
 */
fun WildlifeAdsManager.debugLaunchCreativeCheckDashboard(): Boolean {
    if (!initialized) return false
    return mediation.launchCreativeCheckDashboard()
}

fun WildlifeAdsManager.getCacheLimitDebugSnapshots(): List<CacheLimitDebugSnapshot> {
    if (!initialized) return emptyList()
    return mediation.getCacheLimitDebugSnapshots()
}

/**
 * Simulates an expired-ad reload. Returns false when the SDK is not
 * initialized, otherwise the result reported by mediation.
 */
fun WildlifeAdsManager.debugSimulateExpiredReload(
    defaultAdUnitId: String,
    adType: AdType,
    adSelfDestructEnabled: Boolean = false,
): Boolean {
    if (!initialized) return false
    return mediation.simulateExpiredReload(defaultAdUnitId, adType, adSelfDestructEnabled)
}

/**
 * Arms a creative-close simulation on the next Rewarded ad. Returns false
 * when the SDK is not initialized, otherwise the result reported by mediation.
 */
fun WildlifeAdsManager.debugSimulateCreativeCloseOnNextRewarded(
    simulatedDurationMs: Long,
): Boolean {
    if (!initialized) return false
    return mediation.simulateCreativeCloseOnNextRewarded(simulatedDurationMs)
}

/**
 * The annotation declares these errors for Java callers. Unlike most functions here, there is no
 * initialized check, so any failure from mediation reaches the caller.
 */
@Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
fun WildlifeAdsManager.debugLoadAdUnit(adUnitId: String, adType: AdType) {
    // Only INTERSTITIAL and REWARDED start a load; every other AdType goes to the else branch and
    // returns without doing anything.
    when (adType) {
        AdType.INTERSTITIAL -> mediation.loadInterstitialAdUnit(adUnitId)
        AdType.REWARDED -> mediation.loadRewardedAdUnit(adUnitId)
        else -> Unit
    }
}

/**
 * Recorded load timeline entries, or an empty list before initialization.
 */
fun WildlifeAdsManager.getLoadTimeline(): List<LoadTimelineRecorder.Entry> {
    if (!initialized) return emptyList()
    return mediation.getLoadTimeline()
}

/** Fetches a fresh config through the config controller. */
suspend fun WildlifeAdsManager.refreshConfigFromManager(): WildAdsConfig =
    configController.fetchFreshConfig()

/**
 * Asks configController to attempt recovery. This runs whether or not the SDK is initialized.
 */
fun WildlifeAdsManager.debugTriggerRecovery() {
    configController.maybeRecover()
}

/**
 * Used together with debugTriggerRecovery: it forces the degraded state that debugSnapshot
 * reports, so the recovery path can be exercised on demand.
 */
fun WildlifeAdsManager.debugForceDegraded() {
    configController.enterDegradedStateForDebug()
}

/** Clears the stored user consent and notifies mediation of the change. */
fun WildlifeAdsManager.debugClearUserConsent() {
    ConsentManager.clear()
    // Mediation is notified only after the stored consent is cleared, so it reacts to the new
    // consent state rather than the old one.
    mediation.onConsentChanged()
}

fun WildlifeAdsManager.getAllPlacementStates(): List<PlacementState> {
    if (!initialized) return emptyList()
    // A null result from placementManager becomes an empty list, so "not initialized" and "no
    // placements" look the same to the caller.
    return placementManager.getAllPlacementStates() ?: emptyList()
}

fun WildlifeAdsManager.getBidFloorDebugSnapshot(): BidFloorDebugSnapshot? {
    // Null before initialization, so callers must handle a missing snapshot.
    if (!initialized) return null
    return bidFloorCalculator.getDebugSnapshot()
}

fun WildlifeAdsManager.getLoadBehavior(): String {
    // Uses the same "—" placeholder that debugSnapshot shows when no mediation is configured.
    if (!initialized) return "—"
    return mediation.getLoadBehavior()
}

/** Returns the bannerAdjusted state snapshot, or null when the SDK isn't initialised. */
fun WildlifeAdsManager.getBannerAdjustedDebugSnapshot(): BannerAdjustedDebugSnapshot? {
    if (!initialized) return null
    return mediation.getBannerAdjustedDebugSnapshot()
}

/** Whether the Store-review guard is open, or null when the SDK is not initialised. */
fun WildlifeAdsManager.debugIsStoreReviewGuardOpen(): Boolean? {
    if (!initialized) return null
    return mediation.isStoreReviewGuardOpen()
}

/** Re-arms the Store-review guard; does nothing when the SDK is not initialised. */
fun WildlifeAdsManager.debugRearmStoreReviewGuard() {
    if (!initialized) return
    mediation.rearmStoreReviewGuard()
}

/**
 * The label comes from mediation's own id via toString. debugSnapshot takes its mediation field
 * from adsConfig, so the two values can differ.
 */
fun WildlifeAdsManager.getMediationLabel(): String {
    if (!initialized) return "—"
    return mediation.getMediationId().toString()
}
