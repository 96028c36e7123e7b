/*
 * Connects the LevelPlay network to the mediation layer. It checks and starts initialization
 * through LevelPlayInitializer, and it builds banner, interstitial and rewarded adapters from a
 * raw parameter map. Each adapter factory first applies the consent parsed from that map, then
 * parses the load parameters and wraps them in the matching adapter. A parse failure comes back as
 * the Either's error side, and no adapter is built.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.flatMap
import com.drabenex.xmediator.core.domain.core.map
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.ironsource.Consent
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerAdapter
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayInterstitialAdapter
import com.drabenex.xmediator.mediation.levelplay.rewarded.LevelPlayRewardedAdapter

import java.lang.ref.WeakReference

class XMediatorLevelPlayMediation : MediationNetwork {

    /**
     * The init parameters are parsed first; if that fails, its error is returned and
     * LevelPlayInitializer.isInitialized is never called.
     */
    override suspend fun isInitialized(params: Map<String, Any>, applicationContext: Context): Either<AdapterLoadError, Boolean> =
        LevelPlayInitParams.createFrom(params).flatMap {
            LevelPlayInitializer.isInitialized(it)
        }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> =
        LevelPlayInitializer.initialize(params, activity, applicationContext)

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // Consent is applied before the load parameters are parsed, so it takes effect even when
        // parsing then fails and no adapter is returned.
        LevelPlayInitializer.setupConsentAfterInit(Consent.createFrom(params))
        // Only the banner adapter receives the activity reference and the requested size; the
        // interstitial and rewarded adapters take just the load parameters.
        return LevelPlayLoadParams.createFrom(params).map { loadParams ->
            LevelPlayBannerAdapter(activityWeakReference, bannerSize, loadParams)
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        LevelPlayInitializer.setupConsentAfterInit(Consent.createFrom(params))
        return LevelPlayLoadParams.createFrom(params).map { loadParams ->
            LevelPlayInterstitialAdapter(loadParams)
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        LevelPlayInitializer.setupConsentAfterInit(Consent.createFrom(params))
        return LevelPlayLoadParams.createFrom(params).map { loadParams ->
            LevelPlayRewardedAdapter(loadParams)
        }
    }
}
