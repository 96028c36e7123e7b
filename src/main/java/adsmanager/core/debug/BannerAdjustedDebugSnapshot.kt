package adsmanager.core.debug

import adsmanager.core.analytics.BannerAdjustedReport
import adsmanager.core.analytics.DurationAdjustedReport
import adsmanager.core.configuration.CostAdjustedConfig
import adsmanager.core.configuration.DurationAdjustedConfig
import adsmanager.core.mediation.BannerClockSnapshot

/**
 * Cost-adjusted banner evaluation state (debug / dashboard).
 *
 * `interstitialPreview` / `rewardedPreview` and
 * `durationAdjustedInterstitialPreview` are optional previews and may be `null`.
 */
data class BannerAdjustedDebugSnapshot(
    val config: CostAdjustedConfig,
    val clock: BannerClockSnapshot,
    val interstitialPreview: BannerAdjustedReport?,
    val rewardedPreview: BannerAdjustedReport?,
    val durationAdjustedConfig: DurationAdjustedConfig = DurationAdjustedConfig(),
    val durationAdjustedInterstitialPreview: adsmanager.core.analytics.DurationAdjustedReport? = null,
)
