/*
 * Decides whether fullscreen and banner ad placements may show, and keeps daily impression counts
 * per placement. Until onConfigurationChanged stores a config, queries return null or
 * ConfigNotReady; after that, each configured placement gets a state keyed by its id, with a count
 * read back from SharedPreferences. canShowPlacement runs a fixed chain of rules and returns the
 * first failure, while getPlacementState and getAllPlacementStates copy the same rule results into
 * the state flags. The onStop and adClosed callbacks record the timestamps that the background and
 * interval rules read, and counts return to zero whenever DateChecker reports a new day.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.IFullScreenPlacementConfig
import adsmanager.core.configuration.NullableInterstitialPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker

import android.content.Context
import android.content.SharedPreferences

import java.util.concurrent.atomic.AtomicReference

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The default preferences file is private to the app, and it keeps impression counts across
 * restarts.
 */
internal class PlacementManager(
    private val context: Context,
    private val memoryMonitor: IMemoryMonitor,
    private val platformWrapper: IPlatformWrapper,
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("WildAds_PlacementManager", Context.MODE_PRIVATE)
) : DefaultLifecycleObserver, IPlacementManager {

    /**
     * Stays null until the first onConfigurationChanged, and every config-dependent query checks
     * for that first.
     */
    private val _adsConfig: AtomicReference<WildAdsConfig?> = AtomicReference(null)
    override fun getAdsConfig(): WildAdsConfig? = _adsConfig.get()

    private fun setAdsConfig(config: WildAdsConfig) {
        _adsConfig.set(config)
    }

    /**
     * Returns null before any config arrives; otherwise it may reset counts for a new day,
     * refreshes the rule flags on every known state and returns them as a list.
     */
    override fun getAllPlacementStates(): List<PlacementState>? {
            val config = adsConfig ?: return null

            checkRefreshDailyLimit()

            for (state in placementStates.values) {
                updatePlacementStateRules(config, state, placementId = state.id, adType = state.adType)
            }

            return placementStates.values.toList()
        }

    /**
     * The time in milliseconds at which an interval-resetting ad was last closed. While it is 0,
     * getIntervalSinceLastAdClosed returns the seconds since the epoch, so the interval rule
     * passes unless the minimum is larger than that.
     */
    internal var lastAdClosedTimestamp: Long = 0

    /**
     * Stays null until the first onStop; while it is null, notEnoughTimeInBackground treats the
     * background time as zero.
     */
    internal var backgroundTimestamp: Long? = null

    private var metadata: IWildAdsMetadata? = null

    /**
     * Keyed by placement id alone, so the same id used with two ad types shares one state and one
     * count.
     */
    private val placementStates: MutableMap<String, PlacementState> = mutableMapOf()

    /**
     * Ids without a state are ignored; otherwise the new count is written to preferences at once,
     * so a config reload that reads the stored count sees the same value.
     */
    override fun incrementImpressionCount(placementId: String) {
        placementStates[placementId]?.let { state ->
            state.dailyImpressionCount++
            saveImpressionCount(placementId)
        }
    }

    override fun getPlacementState(placementId: String, adType: AdType): PlacementState? {
        val config = adsConfig ?: return null

        // Creates the state from global defaults when the id is unknown, so the call never returns
        // null once a config exists.
        val state = getOrCreatePlacementState(config, placementId, adType)

        updatePlacementStateRules(config, state, placementId, adType)

        return state
    }

    override fun onConfigurationChanged(config: WildAdsConfig) {
        setAdsConfig(config)
        val newStates = parsePlacementStates(config)
        // putAll replaces states for ids in the new config, with counts reloaded from preferences,
        // and keeps states for ids it doesn't mention.
        placementStates.putAll(newStates)
        checkRefreshDailyLimit()
    }

    override fun canShowPlacement(placementId: String, adType: AdType): AdError? {
        val config = adsConfig ?: return AdError.ConfigNotReady()

        // Called for its side effect: it makes sure a state exists, so isPlacementEnabled reads
        // state.enabled.
        getOrCreatePlacementState(config, placementId, adType)

        if (!isPlacementEnabled(config, placementId, adType)) {
            return AdError.DisabledPlacement()
        }

        // The checks run in this order and the first failure is returned, so a placement that is
        // disabled and over its limit reports DisabledPlacement.
        if (showedAdRecently(config, placementId, adType)) {
            return AdError.BreaksIntervalRule()
        }

        if (payingUserDontSeeAds(config, placementId, adType)) {
            return AdError.BreaksPayingUserRule()
        }

        if (firstSessionUserDontSeeAds(config, placementId, adType)) {
            return AdError.BreaksFirstSessionRule()
        }

        if (hasReachedDailyLimit(config, placementId, adType)) {
            return AdError.DailyLimitReached()
        }

        if (notEnoughTimeInBackground(config, placementId)) {
            return AdError.NotEnoughTimeInBackground()
        }

        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            return AdError.MemoryLimitReached()
        }

        return null
    }

    /**
     * Banners are checked only against the paying-user rule. Interval, daily limit and background
     * rules do not apply to them.
     */
    override fun canShowBanner(placementId: String): AdError? {
        val config = adsConfig ?: return AdError.ConfigNotReady()
        val bannerConfig = config.getSpecificBannerConfig(placementId)

        if (isPayingUserBlocked(bannerConfig.enabledForPayingUser)) {
            return AdError.BreaksPayingUserRule()
        }

        return null
    }

    override fun adClosed(placementId: String, adType: AdType) {
        // Does nothing before a config arrives.
        val adPlacementConfig = adsConfig?.getFullscreenSpecificConfig(

            placementId,
            adType
        ) ?: return
        // Only placements with this flag restart the shared interval timer, and that timer applies
        // to every placement.
        if (adPlacementConfig.shouldResetImpressionTimer) {
            lastAdClosedTimestamp = System.currentTimeMillis()
        }
    }

    override fun setMetadata(value: IWildAdsMetadata) {
        metadata = value
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
        // Marks when the app went to the background; notEnoughTimeInBackground measures from this
        // moment.
        backgroundTimestamp = System.currentTimeMillis()
    }

    override fun secondsToResetDailyImpressionCount(): Int {
        return DateChecker.getSecondsUntilNewDay()
    }

    /**
     * Resolves a placement id to its state, creating one when it is missing.
     */
    private fun getOrCreatePlacementState(config: WildAdsConfig, placementId: String, adType: AdType): PlacementState {
        placementStates[placementId]?.let { existingState ->
            checkRefreshDailyLimit()

            return existingState
        }
        // Every type other than interstitial, banners included, takes the rewarded global
        // defaults.
        val adPlacementConfig = if (adType == AdType.INTERSTITIAL) {
            config.globalInterstitialPlacementConfig
        } else {
            config.globalRewardedPlacementConfig
        }
        val newState = createPlacementState(adPlacementConfig, placementId, adType)
        placementStates[placementId] = newState

        // Runs after insertion so that a state created on a new day is reset along with the
        // others.
        checkRefreshDailyLimit()

        return newState
    }

    private fun parsePlacementStates(config: WildAdsConfig): Map<String, PlacementState> {
        val states = mutableMapOf<String, PlacementState>()

        // Interstitials are parsed first, then rewarded, then banners, so a later type overwrites
        // an earlier one that uses the same id.
        parseType(
            states, this,
            config.getFullscreenSpecificConfigs(AdType.INTERSTITIAL), AdType.INTERSTITIAL
        )
        parseType(
            states, this,
            config.getFullscreenSpecificConfigs(AdType.REWARDED), AdType.REWARDED
        )

        for ((placementId, bannerConfig) in config.getSpecificBannerConfigs()) {
            // Banners get a zero limit with the limit switched off, so hasReachedDailyLimit never
            // blocks them.
            states[placementId] = PlacementState(
                enabled = bannerConfig.enabled,
                id = placementId,
                dailyImpressionCount = loadImpressionCount(placementId),
                maxImpressionsPerDay = 0,
                maxImpressionsPerDayEnabled = false,
                adType = AdType.BANNER
            )
        }

        return states
    }

    private fun parseType(
        states: MutableMap<String, PlacementState>,
        manager: PlacementManager,
        configs: Map<String, IFullScreenPlacementConfig>,
        adType: AdType
    ) {
        for ((placementId, placementConfig) in configs) {
            states[placementId] = PlacementState(
                enabled = placementConfig.enabled,
                id = placementId,
                dailyImpressionCount = manager.loadImpressionCount(placementId),
                maxImpressionsPerDay = placementConfig.maxImpressionsPerDay,
                maxImpressionsPerDayEnabled = placementConfig.maxImpressionsPerDayEnabled,
                adType = adType
            )
        }
    }

    private fun loadImpressionCount(placementId: String): Int {
        val key = IMPRESSION_COUNT_PREFIX + placementId
        return sharedPreferences.getInt(key, 0)
    }

    // Resets all daily counters when a new day has started or when forced.
    internal fun checkRefreshDailyLimit(force: Boolean = false) {
        // Unless forced, this does nothing while DateChecker reports the same day.
        if (!DateChecker.checkIsNewDay() && !force) return
        resetDailyImpressionCounts()
    }

    private fun resetDailyImpressionCounts() {
        for (state in placementStates.values) {
            state.dailyImpressionCount = 0
        }
        // Removes every stored key with the prefix, including ids no longer in memory;
        // saveAllImpressionCounts then writes zeros for the states that remain.
        val editor = sharedPreferences.edit()
        for (key in sharedPreferences.all.keys) {
            if (key.startsWith(IMPRESSION_COUNT_PREFIX)) editor.remove(key)
        }
        editor.apply()
        saveAllImpressionCounts()
    }

    private fun createPlacementState(adPlacementConfig: IFullScreenPlacementConfig, placementId: String, adType: AdType): PlacementState {
        return PlacementState(
            enabled = adPlacementConfig.enabled,
            id = placementId,
            dailyImpressionCount = loadImpressionCount(placementId),
            maxImpressionsPerDay = adPlacementConfig.maxImpressionsPerDay,
            maxImpressionsPerDayEnabled = adPlacementConfig.maxImpressionsPerDayEnabled,
            adType = adType
        )
    }

    private fun isPlacementEnabled(config: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val state = placementStates[placementId]
        if (state != null) {
            return state.enabled
        }
        val adPlacementConfig = config.getFullscreenSpecificConfig(
            placementId,
            adType
        )
        return adPlacementConfig.enabled
    }

    /**
     * Example: max 5 with the limit on and count 5 gives true; with max 0 and the limit on, it is
     * always true.
     */
    fun hasReachedDailyLimit(config: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val state = getOrCreatePlacementState(config, placementId, adType)
        return state.maxImpressionsPerDayEnabled && state.dailyImpressionCount >= state.maxImpressionsPerDay
    }

    private fun saveAllImpressionCounts() {
        val editor = sharedPreferences.edit()
        for ((placementId, state) in placementStates) {
            editor.putInt(IMPRESSION_COUNT_PREFIX + placementId, state.dailyImpressionCount)
        }
        editor.apply()
    }

    private fun saveImpressionCount(placementId: String) {
        placementStates[placementId]?.let { state ->
            val editor = sharedPreferences.edit()
            editor.putInt(IMPRESSION_COUNT_PREFIX + placementId, state.dailyImpressionCount)
            editor.apply()
        }
    }

    private fun showedAdRecently(config: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val adPlacementConfig = config.getFullscreenSpecificConfig(placementId, adType)
        val enableTimerBetweenImpressions = adPlacementConfig.enableTimerBetweenImpressions
        val minIntervalBetweenImpressions = adPlacementConfig.minIntervalBetweenImpressions
        // Example: closed 30 s ago with a minimum of 60 gives 30 < 60, so the ad is blocked.
        return enableTimerBetweenImpressions && getIntervalSinceLastAdClosed() < minIntervalBetweenImpressions
    }

    private fun payingUserDontSeeAds(config: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val adPlacementConfig = config.getFullscreenSpecificConfig(placementId, adType)
        return isPayingUserBlocked(adPlacementConfig.enabledForPayingUser)
    }

    private fun firstSessionUserDontSeeAds(config: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val adPlacementConfig = config.getFullscreenSpecificConfig(placementId, adType)
        return platformWrapper.isFirstSession && !adPlacementConfig.enabledOnFirstSession
    }

    private fun isPayingUserBlocked(enabledForPayingUser: Boolean): Boolean {
        // Elvis binds tighter than &&, so a null metadata or a non-paying user is never blocked.
        return metadata?.payingUser ?: false && !enabledForPayingUser
    }

    internal fun getIntervalSinceLastAdClosed(): Int {
        val now = System.currentTimeMillis()
        // The result is truncated to whole seconds, so 59,999 ms counts as 59.
        val secondsSinceLastAdClosed: Int = ((now - lastAdClosedTimestamp) / 1000).toInt()
        return secondsSinceLastAdClosed
    }

    /**
     * Refreshes only the four rule flags; enabled, the background rule and the memory rule are
     * left unchanged.
     */
    private fun updatePlacementStateRules(
        config: WildAdsConfig,
        state: PlacementState,
        placementId: String,
        adType: AdType
    ) {
        state.passesPayingUserRule = !payingUserDontSeeAds(config, placementId, adType)
        state.passesFirstSessionRule = !firstSessionUserDontSeeAds(config, placementId, adType)
        state.passesShowedAdRecentlyRule = !showedAdRecently(config, placementId, adType)
        state.passesDailyLimitRule = !hasReachedDailyLimit(config, placementId, adType)
    }

    private fun notEnoughTimeInBackground(config: WildAdsConfig, placementId: String): Boolean {
        val placementConfig: NullableInterstitialPlacementConfig? = config.interstitialPlacementConfigs[placementId]
        // Only ids in interstitialPlacementConfigs can be blocked here, because others default the
        // trigger to false. The 120 s default applies when a config exists but has no minimum set.
        val minTimeInBackground: Int = placementConfig?.minTimeOnBackground ?: 120
        val triggerWhenBackFromBackground: Boolean = placementConfig?.triggerWhenBackFromBackground ?: false
        val storedTimestamp = this.backgroundTimestamp ?: System.currentTimeMillis()
        val duration = System.currentTimeMillis() - storedTimestamp
        val secondsInBackground = (duration / 1000).toInt()
        // Example: stopped 90 s ago with a minimum of 120 gives 90 < 120, so the placement is
        // blocked; with no onStop yet, any positive minimum blocks it.
        return triggerWhenBackFromBackground && secondsInBackground < minTimeInBackground
    }

    companion object {
        /**
         * Preference keys are this prefix followed by the placement id, and the daily reset
         * removes keys by matching the prefix.
         */
        private const val IMPRESSION_COUNT_PREFIX = "impression_count_"
    }
}
