/*
 * Holds the serializable ad SDK configuration, with a default for every field, and resolves
 * per-type and per-placement settings from it. Bid floors fall back from a type-specific override
 * to the shared bidFloorConfig. Placement lookups convert the nullable per-key entry with toConfig
 * against the matching global placement config, or return that global config when the key is
 * absent. Every method derives its result from the immutable constructor values, so no call order
 * matters.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * mediationTestMode is excluded from serialization, so a decoded config always has false there;
 * only code that builds the object can set it.
 */
@Serializable
data class WildAdsConfig(
    val mediation: MediationId = MediationId.NONE,
    val logLevel: LogLevel = LogLevel.ERROR,
    val cacheConfig: CacheConfig? = null,
    val trackSingularRevenue: Boolean = true,
    val trackFirebaseAnalytics: Boolean = true,
    val viewInterruptEnabled: Boolean = true,
    val enabled: Boolean = true,
    val analyticsBlacklist: List<String> = emptyList(),
    val analyticsLibSuffixList: List<String> = emptyList(),
    val memoryConfig: MemoryConfig = MemoryConfig(),
    val bidFloorConfig: BidFloorConfig = BidFloorConfig(),
    val telemetryConfig: TelemetryConfig = TelemetryConfig(),
    val initConfig: InitConfig = InitConfig(),
    val configRefreshConfig: ConfigRefreshConfig = ConfigRefreshConfig(),
    val interstitialBidFloorConfig: BidFloorConfig? = null,
    val rewardedBidFloorConfig: BidFloorConfig? = null,
    val bidCeilingConfig: BidCeilingConfig = BidCeilingConfig(),
    val ecpmMultiplierConfig: EcpmMultiplierConfig? = null,
    val apsConfig: ApsConfig? = null,
    val neftaConfig: NeftaConfig? = null,
    val appHarbrConfig: AppHarbrConfig? = null,
    val impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),
    val privacyConfig: PrivacyConfig = PrivacyConfig(),
    val adQualityConfig: AdQualityConfig = AdQualityConfig(),
    val levelPlayConfig: LevelPlayConfig? = null,
    val maxConfig: MaxConfig? = null,
    val x3mConfig: X3MConfig? = null,
    val testMediationConfig: WildMediationConfig? = null,
    val globalInterstitialPlacementConfig: InterstitialPlacementConfig = InterstitialPlacementConfig(),
    val globalRewardedPlacementConfig: RewardedPlacementConfig = RewardedPlacementConfig(),
    val globalBannerPlacementConfig: BannerPlacementConfig = BannerPlacementConfig(),
    val interstitialPlacementConfigs: Map<String, NullableInterstitialPlacementConfig> = emptyMap(),
    val rewardedPlacementConfigs: Map<String, NullableRewardedPlacementConfig> = emptyMap(),
    val bannerPlacementConfigs: Map<String, NullableBannerPlacementConfig> = emptyMap(),
    val adNetworksBlockedFromStrategies: Map<String, List<String>> = emptyMap(),
    val storeReviewGuardConfig: StoreReviewGuardConfig = StoreReviewGuardConfig(),
    val costAdjustedConfig: CostAdjustedConfig = CostAdjustedConfig(),
    val highValueAdConfig: HighValueAdConfig = HighValueAdConfig(),
    val offlineBypassConfig: OfflineBypassConfig = OfflineBypassConfig(),
    @Transient
    val mediationTestMode: Boolean = false,
) {
    // Picks LEVEL_PLAY mediation and sets logging to DEBUG when debug is true or ERROR otherwise;
    // every other field keeps its default.
    constructor(debug: Boolean = false) : this(mediation = MediationId.LEVEL_PLAY, logLevel = if (debug) LogLevel.DEBUG else LogLevel.ERROR)

    // Banner has no override field. For example, with rewardedBidFloorConfig null, REWARDED
    // resolves to bidFloorConfig.
    fun bidFloorConfigFor(type: AdType): BidFloorConfig = when (type) {
        AdType.INTERSTITIAL -> interstitialBidFloorConfig ?: bidFloorConfig
        AdType.REWARDED -> rewardedBidFloorConfig ?: bidFloorConfig
        AdType.BANNER -> bidFloorConfig
    }

    // The else branch serves REWARDED and every other type that is not INTERSTITIAL, so it reads
    // the rewarded map and global config.
    internal fun getFullscreenSpecificConfig(placementKey: String, type: AdType): IFullScreenPlacementConfig {
        return if (type == AdType.INTERSTITIAL) {
            interstitialPlacementConfigs[placementKey]?.toConfig(globalInterstitialPlacementConfig) ?: globalInterstitialPlacementConfig
        } else {
            rewardedPlacementConfigs[placementKey]?.toConfig(globalRewardedPlacementConfig) ?: globalRewardedPlacementConfig
        }
    }

    // Only keys present in the map appear in the result, and the global config is never added
    // under its own key. An empty map gives an empty result.
    internal fun getFullscreenSpecificConfigs(type: AdType): Map<String, IFullScreenPlacementConfig> {
        return if (type == AdType.INTERSTITIAL) {
            interstitialPlacementConfigs.mapValues { it.value.toConfig(globalInterstitialPlacementConfig) }
        } else {
            rewardedPlacementConfigs.mapValues { it.value.toConfig(globalRewardedPlacementConfig) }
        }
    }

    // An unknown key returns the global banner config instance itself.
    internal fun getSpecificBannerConfig(placementKey: String): IBannerPlacementConfig =
        bannerPlacementConfigs[placementKey]?.toConfig(globalBannerPlacementConfig) ?: globalBannerPlacementConfig

    // Returns the concrete BannerPlacementConfig type rather than the interface used by the
    // internal lookup.
    fun getSpecificBannerConfigs(): Map<String, BannerPlacementConfig> =
        bannerPlacementConfigs.mapValues { it.value.toConfig(globalBannerPlacementConfig) }

    // Only entries whose triggerWhenIdle is exactly true are kept; null counts as off. A missing
    // idleSeconds takes the default from a freshly built InterstitialPlacementConfig, and a
    // missing touch flag defaults to true. For example, timeouts 120, 0 and 30 give [30, 120],
    // because 0 is dropped.
    internal fun idleInterstitialPlacements(): List<IdlePlacement> =
        interstitialPlacementConfigs
            .filterValues { it.triggerWhenIdle == true }
            .map { (placementKey, config) ->
                IdlePlacement(
                    placementKey,
                    config.idleSeconds ?: InterstitialPlacementConfig().idleSeconds,
                    config.idlePausesWhileTouching ?: true,
                )
            }
            // Only idle timeouts between one second and one day are used
            .filter { it.idleSeconds in 1..86_400 }
            .sortedBy { it.idleSeconds }

    // Output follows AdType.entries order, and BANNER is never included.
    fun overriddenBidFloorAdTypes(): List<AdType> =
        AdType.entries.filter {
            when (it) {
                AdType.INTERSTITIAL -> interstitialBidFloorConfig != null
                AdType.REWARDED -> rewardedBidFloorConfig != null
                AdType.BANNER -> false
            }
        }

    // A null cacheConfig yields a new default CacheConfig on every call.
    fun effectiveCacheConfig(): CacheConfig = cacheConfig ?: CacheConfig()
}
