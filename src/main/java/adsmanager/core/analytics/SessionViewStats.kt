package adsmanager.core.analytics

import adsmanager.core.api.AdType
import adsmanager.core.mediation.ImpressionSessionTracker

/**
 * The session's view counts and the time since the last impression, taken at one moment, so that
 * every event of one view reports the same numbers.
 */
data class SessionViewStats(
    val interstitialViews: Int,
    val rewardedViews: Int,
    val bannerViews: Int,
    val videoViews: Int,
    val millisecondsSinceSessionLastImpression: Long,
    val millisecondsSinceSessionLastVideoImpression: Long,
) {
    val dictionary: Map<String, String>
        get() = mapOf(
            AnalyticsParamKeys.SESSION_INTERSTITIAL_VIEWS to interstitialViews.toString(),
            AnalyticsParamKeys.SESSION_REWARDED_VIEWS to rewardedViews.toString(),
            AnalyticsParamKeys.SESSION_BANNER_VIEWS to bannerViews.toString(),
            AnalyticsParamKeys.SESSION_VIDEO_VIEWS to videoViews.toString(),
            AnalyticsParamKeys.MILLISECONDS_SINCE_SESSION_LAST_IMPRESSION to millisecondsSinceSessionLastImpression.toString(),
            AnalyticsParamKeys.MILLISECONDS_SINCE_SESSION_LAST_VIDEO_IMPRESSION to
                millisecondsSinceSessionLastVideoImpression.toString(),
        )

    companion object {
        /** The stats now, with the time since the last impression of [adType] (-1 when none). */
        fun capture(adType: AdType): SessionViewStats {
            return SessionViewStats(
                ImpressionSessionTracker.sessionViewCount(AdType.INTERSTITIAL),
                ImpressionSessionTracker.sessionViewCount(AdType.REWARDED),
                ImpressionSessionTracker.sessionViewCount(AdType.BANNER),
                ImpressionSessionTracker.sessionVideoViewCount(),
                ImpressionSessionTracker.millisecondsSinceSessionLastImpression(adType),
                ImpressionSessionTracker.millisecondsSinceSessionLastVideoImpression(),
            )
        }
    }
}
