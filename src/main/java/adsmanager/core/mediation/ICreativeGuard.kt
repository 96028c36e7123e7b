package adsmanager.core.mediation

import adsmanager.core.api.AdType

/**
 * A creative filter (AppHarbr) that watches the mediation's ad views and blocks bad creatives.
 * Ad views, owners and listeners are the mediation SDK's own objects, so they pass as [Any].
 */
interface ICreativeGuard {
    /** How long a load waits for the guard's verdict before it goes on. */
    val loadDeadlineMs: Long

    /** True when the guard watches ads of [adType]. */
    fun monitors(adType: AdType): Boolean

    /** The verdict on a loaded full-screen ad, before it shows. */
    fun verdict(adType: AdType, adView: Any): CreativeVerdict

    fun watchBanner(adView: Any, adUnit: String, owner: Any, observer: CreativeObserver)

    /** Watches a full-screen ad; returns the listener to register in place of [owner]. */
    fun watchFullScreen(adType: AdType, adView: Any, adUnit: String, owner: Any, observer: CreativeObserver): Any

    fun unwatch(adType: AdType, adView: Any)
}
