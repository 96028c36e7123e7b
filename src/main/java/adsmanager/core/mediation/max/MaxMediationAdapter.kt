/*
 * Wires the AppLovin MAX SDK into the ad manager. It initializes the SDK through a retrying
 * executor, then builds interstitial, rewarded and banner wrappers bound to the host activity. Two
 * volatile fields, currentConfig and maxConfig, hold the latest configuration.
 * onConfigurationChanged replaces them, and every factory call and settings helper reads them at
 * call time, so ads created later pick up the change. The sdk field is assigned only during
 * initialization, so configuration, consent and event calls made before then skip the SDK but
 * still store the new config. The companion object holds pure helpers that derive the B2B-disable
 * list, the selective-init ad units and bid-floor strings from configuration.
 */
package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerFormat
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.BannerPlacementConfig
import adsmanager.core.configuration.MaxConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MediationTestMode
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.ICreativeGuard
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.DoNotSellAnalyticsKt.doNotSellAnalyticsParams
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.Context

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Adapter for AppLovin MAX mediation.
 *
 * Handles initialization of the MAX SDK and creation of [MaxInterstitialAdapter],
 * [MaxRewardedAdapter], and [MaxBannerAdapter] instances.
 *
 */
internal class MaxMediationAdapter(
    val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val activity: Activity,
    private val adsAnalytics: IAnalyticsReporter,
    private val platformWrapper: IPlatformWrapper,
    private val apsController: ApsController? = null,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry.INSTANCE,
    private val creativeGuard: ICreativeGuard? = null
) : IWildMediationAdapter {

    /**
     * Assigned inside internalInitialize just before the SDK's own initialize call, so
     * isInitialized turns true before the initialization callback fires; onConfigurationChanged,
     * onConsentChanged and trackAppEvent check it and return early until then.
     */
    private lateinit var sdk: AppLovinSdk

    /**
     * Written by onConfigurationChanged and read by the factory methods and initialization,
     * possibly on different threads, hence volatile; a null value makes initialize fail and makes
     * every factory list empty.
     */
    @Volatile
    private var maxConfig: MaxConfig? = adsConfig.maxConfig

    @Volatile
    private var currentConfig: WildAdsConfig = adsConfig

    // Banner settings as they were at construction.
    private val builtBannerConfig: BannerPlacementConfig = adsConfig.globalBannerPlacementConfig
    /**
     * Guards the adaptive/format warning so it is logged at most once per adapter, even when
     * changes arrive concurrently, because compareAndSet lets only one caller flip it.
     */
    private val adaptiveBannerChangeWarned = AtomicBoolean(false)

    override val id = MediationId.MAX

    /**
     * Produces "Max-" followed by the SDK version constant; this string is what the initialization
     * analytics events report as the version.
     */
    override val version = "Max${"-"}${AppLovinSdk.VERSION}"

    // Host device id sources, registered as test devices when mediation test mode is on.
    internal var deviceIdLookups: List<() -> String> = listOf(
        { WildAdsDeviceInfo.Companion.getInstance(activity).advertisingId() },
        { Tasks.await(AppSet.getClient(activity).appSetIdInfo, 5L, TimeUnit.SECONDS).id }
    )

    /**
     * Uses the first banner unit from the current MAX config and the latest global placement
     * settings; returns null when the config lists no banner units.
     */
    override fun createBannerAd(): IWildBannerAd? {
        val adUnitId = hostedBannerAdUnitIds.firstOrNull() ?: return null
        val placement = currentConfig.globalBannerPlacementConfig
        return createMaxBanner(adUnitId, placement.bannerFormat, placement.adaptiveBanner)
    }

    override fun createBannerAd(adUnitId: String, format: BannerFormat?, adaptive: Boolean): IWildBannerAd? =
        createMaxBanner(adUnitId, format, adaptive)

    /**
     * Passes the maxConfig in effect now, so a banner created after a configuration change gets
     * the new MAX settings, and a guard only if it monitors banners.
     */
    private fun createMaxBanner(adUnitId: String, format: BannerFormat?, adaptive: Boolean): IWildBannerAd = MaxBannerAdapter(
        adUnitId,
        activity,
        format,
        adaptive,
        apsController,
        maxConfig,
        creativeGuardFor(AdType.BANNER)
    )

    // Null when the guard does not monitor this ad type.
    private fun creativeGuardFor(adType: AdType): ICreativeGuard? =
        creativeGuard?.takeIf { it.monitors(adType) }

    /**
     * Recomputed on every access from the current maxConfig, so it follows configuration changes
     * and is empty when no MAX config is present.
     */
    override val hostedBannerAdUnitIds: List<String>
        get() = maxConfig?.bannerAdUnits?.map { it.adUnitId } ?: emptyList()

    // Format/adaptive are fixed at initialization: warn once when a configuration change alters them.
    private fun warnIfAdaptiveBannerChanged(incoming: BannerPlacementConfig) {
        // Compares against the construction-time settings, not the previous update, so a change
        // that is later reverted returns here without warning.
        if (builtBannerConfig.adaptiveBanner == incoming.adaptiveBanner &&
            builtBannerConfig.bannerFormat == incoming.bannerFormat
        ) return
        if (!adaptiveBannerChangeWarned.compareAndSet(false, true)) return
        WildLogger.log(
            "[Config] banner adaptive or format setting changed but is applied at " +
                "initialization; it takes effect on the next session " +
                "adaptive=${incoming.adaptiveBanner} format=${incoming.bannerFormat}",
            LogLevel.WARNING
        )
    }

    private fun disabledB2bSet(): Set<String> = disabledB2bAdUnitIdSet(maxConfig, currentConfig)

    /**
     * Unlike createInterstitialAds this does not check isEnabled: an id missing from the config
     * still gets an adapter built on a default AdUnitConfig. When no MAX config exists, expired-ad
     * observation and the MAX show state default to on and expired-ad handling to off.
     */
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd = MaxInterstitialAdapter(
        resolveAdUnitConfig(adUnitId, maxConfig?.interstitialAdUnits),
        MaxInterstitialAd(adUnitId, activity),
        activity,
        apsController,
        currentConfig.impressionTriggerConfig,
        MainThreadDelayedRunner.INSTANCE,
        maxConfig?.observeExpiredAdReload ?: true,
        maxConfig?.handleExpiredAdReload == true,
        maxConfig?.useMaxShowState ?: true,
        MaxExternalMediationReporters.INSTANCE.installed,
        creativeGuardFor(AdType.INTERSTITIAL)
    ).also { it.b2bLoadDisabled = disabledB2bSet().contains(adUnitId) }

    /**
     * The disabled-B2B set is computed once up front rather than per unit; only enabled units get
     * adapters, and each is flagged when its id is in that set.
     */
    override fun createInterstitialAds(): List<IWildFullScreenAd> {
        val disabledB2b = disabledB2bSet()
        return maxConfig?.interstitialAdUnits
            ?.filter { it.isEnabled }
            ?.map {
                MaxInterstitialAdapter(
                    it,
                    MaxInterstitialAd(it.adUnitId, activity),
                    activity,
                    apsController,
                    currentConfig.impressionTriggerConfig,
                    MainThreadDelayedRunner.INSTANCE,
                    maxConfig?.observeExpiredAdReload ?: true,
                    maxConfig?.handleExpiredAdReload == true,
                    maxConfig?.useMaxShowState ?: true,
                    MaxExternalMediationReporters.INSTANCE.installed,
                    creativeGuardFor(AdType.INTERSTITIAL)
                ).also { ad -> ad.b2bLoadDisabled = it.adUnitId in disabledB2b }
            }
            ?.toMutableList()
            ?: mutableListOf()
    }

    /**
     * Same defaults and B2B flagging as createInterstitialAd, but the MAX ad object comes from
     * MaxRewardedAd.getInstance rather than a constructor.
     */
    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd = MaxRewardedAdapter(
        resolveAdUnitConfig(adUnitId, maxConfig?.rewardedAdUnits),
        MaxRewardedAd.getInstance(adUnitId, activity),
        activity,
        apsController,
        currentConfig.impressionTriggerConfig,
        MainThreadDelayedRunner.INSTANCE,
        maxConfig?.observeExpiredAdReload ?: true,
        maxConfig?.handleExpiredAdReload == true,
        maxConfig?.useMaxShowState ?: true,
        MaxExternalMediationReporters.INSTANCE.installed,
        creativeGuardFor(AdType.REWARDED)
    ).also { it.b2bLoadDisabled = disabledB2bSet().contains(adUnitId) }

    override fun createRewardedAds(): List<IWildFullScreenAd> {
        val disabledB2b = disabledB2bSet()
        return maxConfig?.rewardedAdUnits
            ?.filter { it.isEnabled }
            ?.map {
                MaxRewardedAdapter(
                    it,
                    MaxRewardedAd.getInstance(it.adUnitId, activity),
                    activity,
                    apsController,
                    currentConfig.impressionTriggerConfig,
                    MainThreadDelayedRunner.INSTANCE,
                    maxConfig?.observeExpiredAdReload ?: true,
                    maxConfig?.handleExpiredAdReload == true,
                    maxConfig?.useMaxShowState ?: true,
                    MaxExternalMediationReporters.INSTANCE.installed,
                    creativeGuardFor(AdType.REWARDED)
                ).also { ad -> ad.b2bLoadDisabled = it.adUnitId in disabledB2b }
            }
            ?.toMutableList()
            ?: mutableListOf()
    }

    /**
     * Fails fast without retry when no MAX config is present, reporting to analytics and
     * telemetry. Otherwise the executor runs internalInitialize with a 30-second timeout and
     * retries only for initialization or memory-limit failures; any other error ends the attempt.
     */
    override suspend fun initialize() {
        if (maxConfig == null) {
            val error = AdError.MediationNotInitialized()
            adsAnalytics.mediationInitializationFail(id.toString(), version, System.currentTimeMillis(), error)
            telemetry.reportError(TelemetryErrorCode.MAX_CONFIG_MISSING, "MaxConfig not found in WildAdsConfig")
            throw error
        }
        ReliableExecutor.execute(
            operationName = "Mediation",
            timeoutMs = 30_000L,
            block = { internalInitialize() },
            shouldRetry = { error, _ ->
                error is AdError.FailedToInitializeMediation || error is AdError.MemoryLimitReached
            }
        )
    }

    /**
     * The warning check runs before the fields are replaced so it can see the incoming banner
     * settings. If the SDK was never assigned, only the stored config changes, and initialization
     * later reads the new values.
     */
    override fun onConfigurationChanged(config: WildAdsConfig) {
        warnIfAdaptiveBannerChanged(config.globalBannerPlacementConfig)
        currentConfig = config
        maxConfig = config.maxConfig
        if (!::sdk.isInitialized) return
        // Verbose logging, B2B disables and live settings are re-applied to the running SDK.
        sdk.settings.setVerboseLogging(maxConfig?.verboseLogging == true)
        // Unlike applyExtraParameters, this sets the key even when the joined list is empty.
        sdk.settings.setExtraParameter(
            DISABLE_B2B_PARAMETER_KEY,
            getDisabledB2bAdUnitIds(maxConfig, config)
        )
        applyLiveSettings(sdk.settings)
        applyDoNotSell(activity)
    }

    /**
     * Consent is read fresh from ConsentManager each time; before the SDK is assigned nothing is
     * applied, and initialization later applies the current consent anyway.
     */
    override fun onConsentChanged() {
        if (!::sdk.isInitialized) return
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.getUserConsent(), activity)
        applyDoNotSell(activity)
    }

    /**
     * Events sent before the SDK is assigned are dropped without error.
     */
    override fun trackAppEvent(eventName: String, events: Map<String, String>) {
        if (!::sdk.isInitialized) return
        sdk.eventService.trackEvent(eventName, events)
    }

    /** Config-order list, or config list plus the host's runtime ids when test mode is on. */
    internal suspend fun resolveTestDeviceIds(configIds: List<String>): List<String> {
        // With test mode off, the configured ids are returned unchanged and no device lookup runs.
        if (!currentConfig.mediationTestMode) return configIds
        // The lookups block (the App Set lookup waits up to 5 seconds), so they run on the IO
        // dispatcher; a lookup that throws becomes null instead of failing initialization.
        val idsToTry = withContext(Dispatchers.IO) {
            deviceIdLookups.mapNotNull { runCatching { it() }.getOrNull() }
        }
        val merged = MediationTestMode.mergeTestDeviceIds(configIds, idsToTry)
        // The list only grows when the merge added runtime ids, so this logs just in that case.
        if (merged.size > configIds.size) {
            WildLogger.log("[Mediation] test mode registered runtime max test_devices=${merged.size}", LogLevel.DEBUG)
        }
        return merged
    }

    /**
     * Each attempt checks the memory limit first; the MemoryLimitReached it throws is one of the
     * errors initialize retries.
     */
    private suspend fun internalInitialize() {
        if (memoryMonitor.isMemoryLimitInitReached) {
            val error = AdError.MemoryLimitReached()
            adsAnalytics.mediationInitializationFail(id.toString(), version, System.currentTimeMillis(), error)
            throw error
        }

        // The config is read once, so the SDK key, test devices and selective units all come from
        // one snapshot; the extra and live settings below read the field again.
        val config = maxConfig
        val runtimeTestDeviceIds = resolveTestDeviceIds(config?.testDeviceAdvertisingIds ?: emptyList())
        val selectiveAdUnits = selectiveInitAdUnitIds(config)

        suspendCancellableCoroutine<Unit> { cont ->
            val builder = AppLovinSdkInitializationConfiguration
                .builder(config?.sdkKey ?: "", activity).apply {
                    setMediationProvider(AppLovinMediationProvider.MAX)
                    if (runtimeTestDeviceIds.isNotEmpty()) {
                        setTestDeviceAdvertisingIds(runtimeTestDeviceIds)
                    }
                    if (selectiveAdUnits.isNotEmpty()) {
                        setAdUnitIds(selectiveAdUnits)
                        WildLogger.log("[Mediation] selective init applied ad_units=${selectiveAdUnits.size}", LogLevel.INFO)
                    }
                }

            // The SDK instance is stored before initialize is called, so settings, consent and
            // do-not-sell are applied to it first and later config or consent changes can reach
            // it.
            val initializedSdk = AppLovinSdk.getInstance(activity)
            sdk = initializedSdk

            if (config?.verboseLogging == true) {
                initializedSdk.settings.setVerboseLogging(true)
            }
            // Sets the SDK's user identifier to the platform's first-install id.
            initializedSdk.settings.userIdentifier = platformWrapper.getFirstInstallId()
            AppLovinPrivacySettings.setHasUserConsent(ConsentManager.getUserConsent(), activity)
            applyDoNotSell(activity)

            adsAnalytics.mediationInitializationStart(id.toString(), version)
            // Captured after the start event; the success event receives this start time, while
            // failure events are stamped with the time of failure.
            val start = System.currentTimeMillis()
            applyExtraParameters(initializedSdk.settings)
            applyLiveSettings(initializedSdk.settings)
            initializedSdk.initialize(
                builder.build(),
                object : AppLovinSdk.SdkInitializationListener {
                    // Reports success and resumes only while the coroutine is active, so a
                    // callback that arrives after cancellation, for example after a timeout, is
                    // ignored.
                    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
                        if (cont.isActive) {
                            // Later maps win on key clashes: selective-init params override
                            // do-not-sell params, which override APS session params.
                            val params = (apsController?.sessionAnalyticsParams ?: emptyMap()) +
                                doNotSellAnalyticsParams(currentConfig.privacyConfig) +
                                selectiveInitAnalyticsParams(selectiveAdUnits)
                            adsAnalytics.mediationInitializationSuccess(
                                id.toString(),
                                version,
                                start,
                                params
                            )
                            cont.resume(Unit)
                        }
                    }
                }
            )
        }
    }

    /**
     * With no MAX config the settings are left as they are; onConfigurationChanged calls this
     * again so mute and the don't-keep-activities rule follow config changes.
     */
    internal fun applyLiveSettings(settings: AppLovinSdkSettings) {
        maxConfig?.let {
            settings.isMuted = it.muted
            settings.setShouldFailAdDisplayIfDontKeepActivitiesIsEnabled(it.failAdDisplayIfDontKeepActivities)
        }
    }

    /**
     * Each extra parameter is set only when it has content: a non-empty B2B list, a non-empty
     * network list joined with commas, or a non-blank package name.
     */
    internal fun applyExtraParameters(settings: AppLovinSdkSettings) {
        val disabledB2bAdUnitIds = getDisabledB2bAdUnitIds(maxConfig, currentConfig)
        if (disabledB2bAdUnitIds.isNotEmpty()) {
            settings.setExtraParameter(DISABLE_B2B_PARAMETER_KEY, disabledB2bAdUnitIds)
        }
        maxConfig?.filteredAdNetworks?.takeIf { networks -> networks.isNotEmpty() }?.let { networks ->
            settings.setExtraParameter(TEST_MODE_NETWORK_PARAMETER_KEY, networks.joinToString(","))
        }
        maxConfig?.packageNameOverride?.takeIf { it.isNotBlank() }?.let { packageName ->
            settings.setExtraParameter(PACKAGE_NAME_OVERRIDE_PARAMETER_KEY, packageName)
            WildLogger.log("[Mediation] reporting an overridden package name to the mediation", LogLevel.WARNING)
        }
    }

    /**
     * A null doNotSell leaves the SDK's current do-not-sell state untouched; only an explicit true
     * or false is pushed and logged.
     */
    internal fun applyDoNotSell(context: Context) {
        currentConfig.privacyConfig.doNotSell
            ?.let {
                AppLovinPrivacySettings.setDoNotSell(it, context)
                WildLogger.log("[Mediation] do_not_sell applied value=$it", LogLevel.INFO)
            }
    }

    internal companion object {
        const val BID_FLOOR_PARAMETER_KEY = "jC7Fp"
        const val BID_CEILING_PARAMETER_KEY = "mCv4b"
        const val DISABLE_B2B_PARAMETER_KEY = "disable_b2b_ad_unit_ids"
        const val STOP_RETRIES_PARAMETER_KEY = "disable_auto_retries"
        const val TEST_MODE_NETWORK_PARAMETER_KEY = "test_mode_network"
        const val PACKAGE_NAME_OVERRIDE_PARAMETER_KEY = "package_name_override"

        // Rounds to at most 10 fraction digits without trailing zeros; non-finite values render as "0".
        fun floorParameterValue(value: Double): String {
            if (!value.isFinite()) return "0"
            // The double is converted exactly, so 0.1 becomes 0.1000000000000000055… and rounds to
            // 0.1000000000 at scale 10.
            val rounded = BigDecimal(value).setScale(10, RoundingMode.HALF_UP)
            // Zero is handled separately so that 1e-12, which rounds to 0.0000000000, renders as
            // "0" rather than "0E-10". Otherwise trailing zeros are stripped, and toPlainString
            // keeps a value such as 100.0 as "100" instead of "1E+2".
            return (if (rounded.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else rounded.stripTrailingZeros())
                .toPlainString()
        }

        fun getDisabledB2bAdUnitIds(mediationConfig: MaxConfig?, config: WildAdsConfig): String =
            disabledB2bAdUnitIdSet(mediationConfig, config).joinToString(",")

        // B2B loading is disabled for every unit of a format whose bid floor is enabled.
        fun disabledB2bAdUnitIdSet(mediationConfig: MaxConfig?, config: WildAdsConfig): Set<String> =
            disabledB2bAdUnitIdSet(
                mediationConfig,
                config.bidFloorConfigFor(AdType.INTERSTITIAL).enabled,
                config.bidFloorConfigFor(AdType.REWARDED).enabled
            )

        /**
         * Comma-joined form of the set below, in the same order; an empty set yields an empty
         * string.
         */
        fun getDisabledB2bAdUnitIds(
            mediationConfig: MaxConfig?,
            isInterstitialBidFloorEnabled: Boolean,
            isRewardedInterstitialBidFloorEnabled: Boolean
        ): String = disabledB2bAdUnitIdSet(
            mediationConfig,
            isInterstitialBidFloorEnabled,
            isRewardedInterstitialBidFloorEnabled
        ).joinToString(",")

        // Interstitials first, then rewarded, in config order without duplicates.
        fun disabledB2bAdUnitIdSet(
            mediationConfig: MaxConfig?,
            isInterstitialBidFloorEnabled: Boolean,
            isRewardedInterstitialBidFloorEnabled: Boolean
        ): Set<String> {
            // A unit is listed when its format's bid floor is on or it sets disableMaxB2bLoad
            // itself. Example: interstitial floor on with units I1 and I2, rewarded floor off with
            // R1 (flag false) and R2 (flag true) gives I1, I2, R2.
            val interstitials = mediationConfig?.interstitialAdUnits.orEmpty()
                .filter { isInterstitialBidFloorEnabled || it.disableMaxB2bLoad }
            val rewarded = mediationConfig?.rewardedAdUnits.orEmpty()
                .filter { isRewardedInterstitialBidFloorEnabled || it.disableMaxB2bLoad }

            // toSet keeps first-seen order, so an id shared by both formats appears once in its
            // interstitial position.
            return (interstitials + rewarded).map { it.adUnitId }.toSet()
        }

        /**
         * Ids not in the list, or a null list, get a default AdUnitConfig for that id instead of
         * failing.
         */
        fun resolveAdUnitConfig(adUnitId: String, adUnitConfigs: List<AdUnitConfig>?): AdUnitConfig =
            adUnitConfigs?.find { it.adUnitId == adUnitId } ?: AdUnitConfig(adUnitId)

        internal const val SELECTIVE_INIT_AD_UNITS_PARAM = "max_selective_init_ad_units"

        // Enabled interstitial and rewarded units plus all banner units, when selective initialization is on.
        fun selectiveInitAdUnitIds(config: MaxConfig?): List<String> {
            // Returns an empty list when selective initialization is off or the config is null,
            // which tells internalInitialize not to restrict the SDK's ad units.
            if (config?.selectiveInitialization != true) return emptyList()
            // Banner units are taken without an enabled check. Example: interstitial A enabled and
            // B disabled, rewarded A enabled, banner C gives A, A, C, reduced to A, C.
            val enabledIds = (
                config.interstitialAdUnits.filter { it.isEnabled } +
                    config.rewardedAdUnits.filter { it.isEnabled } +
                    config.bannerAdUnits
                ).map { it.adUnitId }
            // Drop empty ids and duplicates, keeping first occurrence order.
            return enabledIds.filter { it.isNotEmpty() }.distinct()
        }

        // Id count only; the ids themselves never enter analytics.
        fun selectiveInitAnalyticsParams(selectiveAdUnits: List<String>): Map<String, String> =
            if (selectiveAdUnits.isEmpty()) emptyMap()
            else mapOf(SELECTIVE_INIT_AD_UNITS_PARAM to selectiveAdUnits.size.toString())
    }
}
