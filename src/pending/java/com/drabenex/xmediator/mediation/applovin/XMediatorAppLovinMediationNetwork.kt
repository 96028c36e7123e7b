/*
 * Adapts the AppLovin SDK to the MediationNetwork contract by creating banner, interstitial and
 * rewarded adapters and by initializing the SDK or checking its state. Each adapter factory needs
 * the SDK held by AppLovinInitializer and returns Unexpected when it is absent. Otherwise it
 * configures the initializer with the params and reads "zone_id", returning InvalidConfiguration
 * when that key is missing. initialize and isInitialized build a config from the same inputs, so
 * isInitialized can compare against what start was given. Every failure leaves its method early
 * through getOrElse and returns an Either error, without throwing.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinBannerAdapter
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinConstants
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinInitializer
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinInterstitialAdapter
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinRewardedAdapter
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinZoneId
import java.lang.ref.WeakReference

internal class XMediatorAppLovinMediationNetwork : MediationNetwork {

    @Suppress("ReturnCount")
    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // The SDK is checked before configure, so a missing SDK leaves the initializer
        // unconfigured.
        val sdk = AppLovinInitializer.sdk ?: return error(AdapterLoadError.Unexpected)
        AppLovinInitializer.configure(
            params,
            application,
            AppLovinConstants.tag
        )
        // The return inside getOrElse leaves createBannerAdapter with the zone id error, and no
        // adapter is built.
        val zoneId = zoneIdFrom(params).getOrElse { return error(it) }
        val banner =
            AppLovinBannerAdapter(sdk, zoneId, application, bannerSize)
        return success(banner)
    }

    /**
     * For {"zone_id": "abc"} this gives success(AppLovinZoneId("abc")), and a missing key gives
     * InvalidConfiguration; a present value that is not a String fails the cast and throws
     * instead.
     */
    private fun zoneIdFrom(params: Map<String, Any>): Either<AdapterLoadError, AppLovinZoneId> {
        val zoneId = params["zone_id"] as String?
            ?: return error(AdapterLoadError.InvalidConfiguration)

        return success(AppLovinZoneId(zoneId))
    }

    @Suppress("ReturnCount")
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        val sdk = AppLovinInitializer.sdk ?: return error(AdapterLoadError.Unexpected)
        AppLovinInitializer.configure(
            params,
            application,
            AppLovinConstants.tag
        )

        val zoneId = zoneIdFrom(params).getOrElse { return error(it) }

        // Unlike the banner adapter, the interstitial adapter takes the application first and no
        // banner size.
        return success(
            AppLovinInterstitialAdapter(
                application,
                sdk,
                zoneId
            )
        )
    }

    @Suppress("ReturnCount")
    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        val sdk = AppLovinInitializer.sdk ?: return error(AdapterLoadError.Unexpected)
        AppLovinInitializer.configure(
            params,
            application,
            AppLovinConstants.tag
        )

        val zoneId = zoneIdFrom(params).getOrElse { return error(it) }

        // The rewarded adapter is built from the SDK and zone id alone.
        return success(
            AppLovinRewardedAdapter(
                sdk,
                zoneId
            )
        )
    }

    @Suppress("ReturnCount")
    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Validation runs before configure, so invalid params never reach the initializer.
        AppLovinInitializer.validate(params).getOrElse {
            return error(it)
        }

        val tag = AppLovinConstants.tag

        AppLovinInitializer.configure(params, applicationContext, tag)

        // Without "mediation_name" the config is built with "XMediator" as the name.
        val mediationName = params["mediation_name"] as String? ?: "XMediator"

        // The arguments here match those in isInitialized, so both methods build equal configs
        // from equal params.
        val config = AppLovinConfig.create(
            params,
            mediationName,
            "13.2.0.2",
            tag
        ).getOrElse {
            return error(it)
        }

        // initialize reports success once start returns, since start gives back no result to
        // check.
        AppLovinInitializer.start(applicationContext, config)

        return success(Unit)
    }

    @Suppress("ReturnCount")
    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        AppLovinInitializer.validate(params).getOrElse {
            return error(it)
        }

        // The same default as in initialize keeps the two configs alike when the key is missing.
        val mediationName = params["mediation_name"] as String? ?: "XMediator"

        val sdkConfig = AppLovinConfig.create(
            params,
            mediationName,
            "13.2.0.2",
            AppLovinConstants.tag
        ).getOrElse {
            return error(it)
        }

        // The initializer's Either is passed on as is, so its errors reach the caller unchanged.
        return AppLovinInitializer.isInitializedWith(sdkConfig)
    }
}
