/*
 * Declares the public contract of the ads SDK: how a host app feeds configuration, custom and
 * excluded event parameters, creative IDs and consent into the engine, initializes it, asks about
 * ad fill, caps and cached value, shows interstitial, rewarded and banner ads, and logs
 * opportunities, impressions and app events. Everything is asynchronous from the caller's side:
 * initialize and initializeMediation return nothing and report completion through their callbacks,
 * and the show methods report results through the AdCallback and AdListener arguments. Parameter
 * state is kept through paired calls, where set adds keys and remove or clear drops them, so
 * callers change it step by step rather than replacing it whole. Most members are abstract and
 * must be implemented; only the two offline bypass members have default bodies, and the ad-unit
 * queries carry the AdUnitApi annotation.
 */
package adsmanager.core.api

import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo
import android.app.Activity
import android.view.ViewGroup
import java.util.UUID
import tennis.ads.AdUnitApi

/**
 * Public WildAds SDK API.
 */
public interface IWildlifeAdsManager {

  /**
   * Read half of a get/set pair with setMetadata. Because the return type is non-null, an
   * implementation must always hand back an IWildAdsMetadata, including before setMetadata has
   * ever been called, so it needs some starting value of its own.
   *
   * Takes a non-null IWildAdsMetadata, so this call can replace the metadata but cannot clear it
   * by passing null. Any later getMetadata call reads back whatever the implementation kept from
   * this call.
   */
  public var metadata: IWildAdsMetadata

  /**
   * Provides updated SDK configuration parameters to the ads engine.
   *
   * @param params The map of SDK configuration keys to set
   */
  public fun setConfigParams(params: Map<String, String>)

  /**
   * Provides SDK configuration keys to remove from memory.
   */
  public fun removeConfigParams(keys: Set<String>)

  /**
   * Provides updated custom event parameters to the ads engine.
   *
   * @param params The map of custom event parameters to set
   */
  public fun setCustomEventParams(params: Map<String, String>)

  /**
   * Provides custom event parameter keys to remove from memory.
   */
  public fun removeCustomEventParams(keys: Set<String>)

  /**
   * Clears all configured custom event parameters from memory.
   */
  public fun clearCustomEventParams()

  /**
   * Provides a set of parameter keys that will be excluded from event logging.
   *
   * @param params The set of parameter keys to exclude from event logging
   */
  public fun setExcludedEventParams(params: Set<String>)

  /**
   * Clears all configured excluded event parameters from memory.
   */
  public fun clearExcludedEventParams()

  /**
   * Provides a list of creative IDs.
   *
   * @param creativeIds A list of string IDs that represent creatives.
   */
  public fun setCreativeIds(creativeIds: List<String>)

  /**
   * Initializes the SDK.
   *
   * @param activity The host activity
   * @param adsDelegate A delegate that will be invoked upon SDK initialization
   * @param startMediation Whether mediation starts once the config is ready. Defaults to true.
   * @param testMode Defaults to false.
   * @param onComplete Invoked once initialization completes
   */
  public fun initialize(
    gameId: String,
    sdkEnvironment: String,
    playerId: String,
    activity: Activity,
    adsDelegate: IAdsDelegate?,
    startMediation: Boolean = true,
    timeoutMs: Long = 0L,
    config: WildAdsConfig? = null,
    testMode: Boolean = false,
    onComplete: () -> Unit,
  )

  /**
   * Initializes the SDK mediation.
   *
   * @param onComplete Invoked once mediation initialization completes
   */
  public fun initializeMediation(onComplete: () -> Unit = {})

  /**
   * Updates the player id used by the SDK.
   *
   * @param user User ID that will be used for the player
   */
  public fun updatePlayerId(user: String?)

  /**
   * Enables or disables user consent for targeted advertising.
   *
   * @param consent Set to true to perform targeted advertising
   */
  public fun setUserConsent(consent: Boolean)

  /**
   * Returns whether a high-value ad is cached.
   */
  public fun hasHighValueAdCached(minRevenueUsd: Double? = null): Boolean

  /**
   * Returns whether an interstitial ad fill exists for the provided placement.
   *
   * @param placement The interstitial placement id.
   */
  public fun checkInterstitialAdFill(placement: String?): Boolean

  /**
   * Returns whether a rewarded ad fill exists for the provided placement.
   *
   * @param placement The rewarded placement id.
   */
  public fun checkRewardedAdFill(placement: String?): Boolean

  /**
   * Registers a listener to observe offline bypass lifecycle transitions.
   */
  public fun setOfflineBypassListener(listener: IOfflineBypassListener?) {}

  /**
   * Returns the latest offline bypass status known by the SDK.
   */
  public fun getOfflineBypassStatus(): OfflineBypassStatus {
    // Default result for implementations that do not override this method. It ignores real device
    // state and always describes an online device: not bypassing, airplane mode off, Wi-Fi and
    // mobile data on, an active network, and the trigger "query". The default
    // setOfflineBypassListener also does nothing, so an implementation that overrides neither
    // member never reports a bypass. Each call builds a new instance, but OfflineBypassStatus is a
    // data class with value equality, so two calls give objects that compare equal with == even
    // though they are not the same reference.
    return OfflineBypassStatus(
      isBypassing = false,
      airplaneMode = false,
      wifiEnabled = true,
      mobileDataEnabled = true,
      hasActiveNetwork = true,
      trigger = "query",
    )
  }

  /**
   * Returns whether the rewarded ad unit is loaded.
   */
  @AdUnitApi
  public fun isRewardedAdUnitLoaded(adUnitId: String): Boolean

  /**
   * Returns whether the interstitial ad unit is loaded.
   */
  @AdUnitApi
  public fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean

  /**
   * Returns whether the maxImpressionsPerDay option is enabled for the given ad type.
   */
  public fun isMaxImpressionsPerDayEnabled(adUnitId: String?, type: AdType): Boolean

  /**
   * Evaluates whether the rewarded button can be shown.
   */
  public fun evaluateShowRewardedButtonOpportunity(adUnitId: String?): Boolean

  /**
   * Reports analytics for a rewarded button impression tied to an adUnitId.
   */
  public fun reportRewardedButtonAnalytics(adUnitId: String?)

  /**
   * Trigger initial caching process.
   */
  public fun startCachingVideoAds()

  /**
   * Start an interstitial ad.
   */
  public fun showInterstitialAd(
    placementId: String,
    opportunityId: UUID?,
    onClosed: ((AdOpportunityData) -> Unit)?,
    onShown: ((AdOpportunityData, AdError?) -> Unit)?,
    customParams: Map<String, String> = emptyMap(),
    maxWaitMs: Long = 0L,
    onFinished: ((AdOpportunityData, AdError?) -> Unit)? = null,
  )

  /**
   * Start a rewarded ad.
   */
  public fun showRewardedAd(
    placementId: String,
    opportunityId: UUID?,
    onRewarded: ((AdOpportunityData) -> Unit)?,
    onClosed: ((AdOpportunityData) -> Unit)?,
    onShown: ((AdOpportunityData, AdError?) -> Unit)?,
    customParams: Map<String, String> = emptyMap(),
    maxWaitMs: Long = 0L,
    onFinished: ((AdOpportunityData, AdError?) -> Unit)? = null,
  )

  /**
   * Create an ad opportunity for the SDK to track within a given ad type.
   *
   * @param adType The type associated with the ad opportunity.
   * @param placementId An id which identifies a placement.
   * @param presentationAttemptMetadata Optional metadata associated with the start of a presentation attempt.
   * @return Unique identifier that is tied to the ad opportunity.
   */
  public fun createAdOpportunity(
    adType: AdType,
    placementId: String?,
    customParams: Map<String, String>? = null,
  ): String

  /**
   * Handle an ad opportunity failure on behalf of the SDK.
   *
   * @param opportunityId Unique identifier that is tied to the ad opportunity.
   * @param adType The type associated with the ad opportunity.
   * @param placementId An id which identifies a Placement.
   * @param reason Error associated with the ad opportunity failure.
   */
  public fun logOpportunityFailed(
    opportunityId: String?,
    adType: AdType,
    placementId: String?,
    reason: String?,
  )

  /**
   * Handle an impression-level revenue event.
   *
   * @param data Impression data tied to the ad.
   */
  public fun logCustomImpression(impression: CustomAdImpression)

  /**
   * Create and show a banner ad overlay at the given anchor point.
   *
   * @param position Required BannerAutoPosition anchor point.
   */
  public fun showBanner(
    position: BannerAutoPosition,
    onFailed: ((AdError) -> Unit)? = null,
  )

  /**
   * Create and show a banner ad overlay anchored to the given edges.
   *
   * @param positions BannerPositions specifying edges of the banner.
   */
  public fun showBanner(
    positions: BannerPositions,
    onFailed: ((AdError) -> Unit)? = null,
  )

  /**
   * Create and show a banner ad overlay anchored to the container provided for a given placement.
   *
   * @param placementId Required String identifying the placement to show the ad for.
   * @param container Required ViewGroup specifying the parent to anchor to.
   */
  public fun showBanner(
    placementId: String,
    container: ViewGroup,
    onFailed: ((AdError) -> Unit)? = null,
  )

  /**
   * Create and show a hosted banner ad overlay anchored to the provided host frame for a given placement.
   *
   * @param placementId Required String identifying the placement to show the ad for.
   * @param hostedFrame Host-provided frame.
   * @param adSurfaceListener Optional listener.
   */
  public fun showBanner(
    placementId: String,
    hostedFrame: HostedBannerFrame,
    onFailed: ((AdError) -> Unit)? = null,
  )

  /**
   * Dismiss a banner ad overlay with no specified placement.
   */
  public fun hideBanner()

  /**
   * Destroy a banner ad overlay with no specified placement.
   */
  public fun destroyBanner()

  /**
   * Dismiss a banner ad overlay based on a specified placement.
   *
   * @param placementId Required String identifying the placement to dismiss the ad from.
   */
  public fun hideBanner(placementId: String)

  /**
   * Destroy a banner ad overlay based on a specified placement.
   *
   * @param placementId Required String identifying the placement to dismiss the ad from.
   */
  public fun destroyBanner(placementId: String)

  /**
   * Provides the size of the currently displayed banner or null if none is being displayed.
   *
   * @return Nullable BannerAdSize
   */
  public fun getDisplayedBannerSize(): BannerAdSize?

  /**
   * Provides the size of the currently displayed banner or null if none is being displayed,
   * based on a specified placement.
   *
   * @param placementId The banner placement id to fetch the size of.
   * @return Nullable BannerAdSize
   */
  public fun getDisplayedBannerSize(placementId: String): BannerAdSize?

  /**
   * The prioritized interstitial ads.
   */
  @AdUnitApi
  public fun getPrioritizedInterstitialAds(): List<WildAdInfo>

  /**
   * The prioritized rewarded ads.
   */
  @AdUnitApi
  public fun getPrioritizedRewardedAds(): List<WildAdInfo>

  /**
   * The interstitial ad unit ids.
   */
  @AdUnitApi
  public fun getInterstitialAdUnitIds(): List<String>

  /**
   * The rewarded ad unit ids.
   */
  @AdUnitApi
  public fun getRewardedAdUnitIds(): List<String>

  /**
   * Seconds remaining before the ad impression count resets for the given ad unit.
   */
  public fun getSecondsToResetImpressionCount(adUnitId: String?): Int

  /**
   * Number of views remaining for the given ad unit and type.
   */
  public fun getRemainingViews(adUnitId: String?, adType: AdType): Int

  /**
   * Maximum views allowed for the given ad unit and type.
   */
  public fun getMaxViews(adUnitId: String?, adType: AdType): Int

  /**
   * Get whether a full-screen ad experience is currently being shown.
   *
   * @return Returns true if a full-screen ad is being shown.
   */
  public fun isShowingFullScreenAd(): Boolean

  /**
   * Tracking event analytic implementation
   *
   * @param eventName Event name to keep track of.
   * @param metadata Optional mapped data if applicable.
   */
  public fun trackAppEvent(eventName: String, params: Map<String, String> = emptyMap())

  /**
   * Shows the debug view.
   */
  public fun showDebugView()
}
