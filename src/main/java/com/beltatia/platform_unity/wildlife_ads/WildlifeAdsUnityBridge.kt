/*
 * Exposes the ads manager to Unity through static JVM methods that take primitives, string arrays
 * and strings and answer with ints, doubles and pipe- or newline-delimited text. Calls that arrive
 * before initialize are held in pending fields. They are replayed onto the manager right after it
 * is constructed and before its own initialize runs, so startup sees them. Two markers split the
 * lifecycle: the manager reference exists once initialize gets past its checks, and isInitialized
 * turns true only when the manager reports completion. Private helpers decode escaped
 * pipe-delimited metadata, zip parallel key/value arrays into maps and translate enums to and from
 * integer codes.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.HostedBannerFrame
import adsmanager.core.api.IOfflineBypassListener
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.api.WildAdsDevice
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger

import android.view.ViewGroup

import com.unity3d.player.UnityPlayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.roundToInt

object WildlifeAdsUnityBridge {

    /**
     * Non-null from the moment initialize passes its activity check, before the manager finishes
     * initializing. Setters use it to choose between buffering and forwarding, and initialize
     * treats a non-null value as "already initialized or initializing".
     */
    private var wildlifeAdsManager: WildlifeAdsManager? = null
    /**
     * Set only by onInitializeComplete. Many query and banner methods return neutral defaults
     * (false, 0, "", empty array) or do nothing while it is false, even though the manager may
     * already exist.
     */
    private var isInitialized = false

    /**
     * Read once, when initialize builds the UnityAdsDelegate. Assigning a new value afterwards
     * only changes this field, not the delegate that was already built.
     */
    private var highValueAdCachedCallback: IAdsDelegateCallbacks.HighValueAdCachedCallback? =
        null
    /**
     * Copied here by initialize so notifyDisplayFailedBeforeInit can reach it without going
     * through the delegate.
     */
    private var adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback? = null

    /**
     * Takes effect only if called before initialize, because initialize passes the current value
     * into the delegate it constructs.
     */
    @JvmStatic
    fun setHighValueAdCachedCallback(
        callback: IAdsDelegateCallbacks.HighValueAdCachedCallback?
    ) {
        highValueAdCachedCallback = callback
    }

    /**
     * Metadata received from Unity before [initialize] is called. Applied right
     * after the SDK instance is created so init uses it.
     */
    data class PendingMetadata(
        val payingUser: Boolean,
        val iapTotalSpendUsdCents: Int,
        val playerFunnelStep: String?,
        val playerCreationDate: String?,
        val segmentName: String?,
        val customValues: String?,
        val playerSegment: String?,
    )

    /**
     * Only the latest setMetadata call made before the manager exists is kept. Each call replaces
     * the whole record rather than merging fields.
     */
    private var pendingMetadata: PendingMetadata? = null
    /**
     * Last value wins. Null means no consent call is pending, as opposed to consent being false.
     */
    private var pendingConsent: Boolean? = null
    /**
     * Accumulated across calls: setCustomEventParams merges into it, and removeCustomEventParams
     * and clearCustomEventParams edit it.
     */
    private var pendingCustomEventParams: Map<String, String>? = null
    /**
     * Replaced wholesale by each setExcludedEventParams call, unlike the custom and config params,
     * which merge.
     */
    private var pendingExcludedEventParams: Set<String>? = null
    /**
     * Merges across setConfigParams calls in the same way as pendingCustomEventParams.
     */
    private var pendingConfigParams: Map<String, String>? = null
    /**
     * A set, so repeated ids from several pre-init calls collapse into one entry each before they
     * are handed over as a list.
     */
    private val pendingCreativeIds: MutableSet<String> = mutableSetOf()
    private var pendingStartCachingVideoAds: Boolean = false
    /**
     * Unlike the pending fields, this is not cleared after initialize. It keeps the current
     * listener so initialize can attach it, and clearOfflineBypassListener resets it.
     */
    private var offlineBypassListener: IOfflineBypassListener? = null

    @JvmStatic
    fun getLogLevel(): String {
        // Returns the enum constant name of the logger's current level.
        return WildLogger.getLogLevel().name
    }

    @JvmStatic
    fun getDeviceFormFactor(): String {
        // Falls back to "unknown" when Unity has no current activity or when formFactor yields
        // null.
        val activity = UnityPlayer.currentActivity ?: return "unknown"
        return WildAdsDevice.formFactor(activity) ?: "unknown"
    }

    @JvmStatic
    fun initialize(
        project: String,
        environment: String,
        clientSettings: String,
        adCachedCallback: IAdsDelegateCallbacks.AdCachedCallback?,
        adClickedCallback: IAdsDelegateCallbacks.AdClickedCallback?,
        adClosedCallback: IAdsDelegateCallbacks.AdClosedCallback?,
        adDisplayedCallback: IAdsDelegateCallbacks.AdDisplayedCallback?,
        adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback?,
        adRewardedCallback: IAdsDelegateCallbacks.AdRewardedCallback?,
        adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
        bannerAdLoadedCallback: IAdsDelegateCallbacks.BannerAdLoadedCallback?,
        bannerAdFailedToLoadCallback: IAdsDelegateCallbacks.BannerAdFailedToLoadCallback?,
        bannerAdShownCallback: IAdsDelegateCallbacks.BannerAdShownCallback?,
        bannerAdResizedCallback: IAdsDelegateCallbacks.BannerAdResizedCallback?,
        evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?,
        debugBuild: Boolean,
        timeoutMilliseconds: Long,
        callback: Runnable
    ) {
        WildLogger.log("[Bridge] initialize project=$project environment=$environment", LogLevel.DEBUG)
        // A second call does not create another manager; the callback still runs at once, so the
        // caller gets a completion even though nothing new started.
        if (wildlifeAdsManager != null) {
            WildLogger.log("[Bridge] initialize ignored; already initialized or initializing", LogLevel.WARNING)
            callback.run()
            return
        }

        // Returning before the manager is assigned leaves the bridge uninitialized, so a later
        // initialize call can try again. The callback still runs once.
        val activity = UnityPlayer.currentActivity
        if (activity == null) {
            WildLogger.log("[Bridge] Unity activity is null", LogLevel.ERROR)
            callback.run()
            return
        }

        // Stored before the manager exists so the show methods can report a display failure
        // through it.
        this.adDisplayFailedCallback = adDisplayFailedCallback

        // The delegate captures highValueAdCachedCallback as it is now; a later
        // setHighValueAdCachedCallback does not reach it.
        val delegate = UnityAdsDelegate(
            adCachedCallback,
            adClickedCallback,
            adClosedCallback,
            adDisplayedCallback,
            adDisplayFailedCallback,
            adRewardedCallback,
            adImpressionCallback,
            bannerAdLoadedCallback,
            bannerAdFailedToLoadCallback,
            bannerAdShownCallback,
            bannerAdResizedCallback,
            evaluateDisplayAttemptCallback,
            highValueAdCachedCallback
        )

        // Assigned before the pending values are replayed. From this point every setter forwards
        // straight to the manager instead of buffering.
        wildlifeAdsManager = WildlifeAdsManager(activity)

        // Replay happens before manager.initialize so the SDK starts with the metadata, consent
        // and params already set. Each pending field is nulled afterwards so it cannot be applied
        // twice. Metadata is dropped if getMetadata returns null.
        pendingMetadata?.let { data ->
            wildlifeAdsManager?.metadata?.let {
                applyMetadata(data, it)
            }
        }
        pendingMetadata = null

        // Replay of buffered consent.
        pendingConsent?.let { wildlifeAdsManager?.setUserConsent(it) }
        pendingConsent = null

        // Replay of buffered custom event params.
        pendingCustomEventParams?.let { wildlifeAdsManager?.setCustomEventParams(it) }
        pendingCustomEventParams = null

        // Replay of buffered excluded event params.
        pendingExcludedEventParams?.let { wildlifeAdsManager?.setExcludedEventParams(it) }
        pendingExcludedEventParams = null

        // Replay of buffered config params.
        pendingConfigParams?.let { wildlifeAdsManager?.setConfigParams(it) }
        pendingConfigParams = null

        // Replay of buffered creative ids. The set becomes a list in its own iteration order, and
        // it is cleared so the same ids are not sent again.
        if (pendingCreativeIds.isNotEmpty()) {
            wildlifeAdsManager?.setCreativeIds(pendingCreativeIds.toList())
            pendingCreativeIds.clear()
        }

        // Replays a startCachingVideoAds call made before initialize, then resets the flag.
        if (pendingStartCachingVideoAds) {
            wildlifeAdsManager?.startCachingVideoAds()
            pendingStartCachingVideoAds = false
        }

        // Reattaches the listener set before init. The field itself is kept because it tracks the
        // current listener.
        offlineBypassListener?.let { wildlifeAdsManager?.setOfflineBypassListener(it) }

        // The completion lambda goes through onInitializeComplete, so isInitialized is true before
        // Unity's callback runs.
        wildlifeAdsManager?.initialize(
            project,
            environment,
            clientSettings,
            activity,
            delegate,
            testMode = debugBuild,
            timeoutMs = timeoutMilliseconds
        ) {
            onInitializeComplete(callback)
        }
    }

    @JvmStatic
    fun setMetadata(
        payingUser: Boolean,
        iapTotalSpendUsdCents: Int,
        playerFunnelStep: String?,
        playerCreationDate: String?,
        segmentName: String?,
        customValues: String?,
        playerSegment: String?,
    ) {
        WildLogger.log("[Bridge] setMetadata paying_user=$payingUser", LogLevel.DEBUG)
        // Builds the record up front so the same value can be either applied now or buffered.
        val data = PendingMetadata(
            payingUser = payingUser,
            iapTotalSpendUsdCents = iapTotalSpendUsdCents,
            playerFunnelStep = playerFunnelStep,
            playerCreationDate = playerCreationDate,
            segmentName = segmentName,
            customValues = customValues,
            playerSegment = playerSegment,
        )
        val manager = wildlifeAdsManager
        // Buffers when there is no manager or when it returns no metadata object. A later call
        // before init overwrites the buffered record.
        val target = manager?.metadata
        if (target == null) {
            pendingMetadata = data
        } else {
            applyMetadata(data, target)
        }
    }

    /**
     * Copies the record onto the SDK metadata object. Empty strings become null for funnel step,
     * creation date and segment name, and an unparsable creation date also ends up null.
     * playerSegment is always replaced, with an empty map when the input is null or empty.
     */
    private fun applyMetadata(data: PendingMetadata, target: IWildAdsMetadata) {
        target.payingUser = data.payingUser
        target.iapTotalSpendUSDCents = data.iapTotalSpendUsdCents
        target.playerFunnelStep = data.playerFunnelStep?.takeIf { it.isNotEmpty() }
        target.playerCreationDate = data.playerCreationDate?.takeIf { it.isNotEmpty() }
            ?.let(::parseIso8601Metadata)
        target.segmentName = data.segmentName?.takeIf { it.isNotEmpty() }
        target.playerSegment = parsePlayerSegment(data.playerSegment)
        // Clears previously stored custom values first, so each setMetadata call defines the
        // complete set. A null or empty customValues leaves none.
        target.removeAll()
        data.customValues?.takeIf { it.isNotEmpty() }?.let { applyCustomValues(it, target) }
    }

    /**
     * One formatter shared by every parse, created on first use.
     */
    private val iso8601MetadataFormatter: SimpleDateFormat by lazy { createIso8601MetadataFormatter() }

    /**
     * Accepts only a literal trailing 'Z' and interprets the time in UTC. An offset such as +02:00
     * fails to parse.
     */
    private fun createIso8601MetadataFormatter(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * A ParseException becomes null instead of propagating, so callers can skip bad dates.
     */
    private fun parseIso8601Metadata(raw: String): Date? =
        runCatching { iso8601MetadataFormatter.parse(raw) }.getOrNull()

    /**
     * Splits one line on '|' characters that are not preceded by a backslash. The escape pairs are
     * kept in the fields so unescapeWireValue can decode them later. For example, a\|b|c gives
     * ["a\|b", "c"].
     */
    private fun splitOnUnescapedPipes(line: String): List<String> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var escaping = false
        for (c in line) {
            when {
                escaping -> {
                    // Re-emits the backslash together with the escaped character, so an escaped
                    // pipe stays inside the current field.
                    current.append('\\').append(c)
                    escaping = false
                }
                c == '\\' -> escaping = true
                c == '|' -> {
                    fields.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(c)
            }
        }
        // The last field is always added, so an empty line gives one empty field and "a|" gives
        // ["a", ""].
        fields.add(current.toString())
        return fields
    }

    /**
     * Decodes \\ to a backslash, \| to a pipe and \n to a newline; any other escape pair is kept
     * as written. For example, x\|y\n gives "x|y" followed by a newline, and \t stays as
     * backslash-t.
     */
    private fun unescapeWireValue(raw: String): String {
        val out = StringBuilder(raw.length)
        var escaping = false
        for (c in raw) {
            if (escaping) {
                when (c) {
                    '\\' -> out.append('\\')
                    '|' -> out.append('|')
                    'n' -> out.append('\n')
                    else -> out.append('\\').append(c)
                }
                escaping = false
            } else if (c == '\\') {
                escaping = true
            } else {
                out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * Parses newline-separated key|value lines into a map. Empty lines and lines that do not split
     * into exactly two fields are skipped, and for a repeated key the later line wins.
     */
    private fun parsePlayerSegment(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = mutableMapOf<String, String>()
        for (line in raw.split('\n')) {
            if (line.isEmpty()) continue
            val fields = splitOnUnescapedPipes(line)
            if (fields.size == 2) {
                out[unescapeWireValue(fields[0])] = unescapeWireValue(fields[1])
            }
        }
        return out
    }

    /**
     * Each non-empty line has the form tag|key|value, and lines that do not split into exactly
     * three fields are ignored. The tag is the first character of the raw first field, so "sx"
     * acts as 's', and an empty tag skips the line.
     */
    private fun applyCustomValues(raw: String, target: IWildAdsMetadata) {
        for (line in raw.split('\n')) {
            if (line.isEmpty()) continue
            val fields = splitOnUnescapedPipes(line)
            if (fields.size != 3) continue
            val tag = fields[0].firstOrNull() ?: continue
            val key = unescapeWireValue(fields[1])
            val value = unescapeWireValue(fields[2])
            // s stores text, d a double, b a boolean, i an int and t a UTC date. Note that the
            // setters take the value first and the key second. Only the exact text "true" gives
            // true for 'b'. Numbers or dates that fail to parse, and unknown tags, store nothing.
            when (tag) {
                's' -> target.set(value, key)
                'd' -> value.toDoubleOrNull()?.let { target.setDouble(it, key) }
                'b' -> target.setBool(value == "true", key)
                'i' -> value.toIntOrNull()?.let { target.setInt(it, key) }
                't' -> parseIso8601Metadata(value)?.let { target.setDate(it, key) }
            }
        }
    }

    @JvmStatic
    fun setUserConsent(hasConsent: Boolean) {
        WildLogger.log("[Bridge] setUserConsent has_consent=$hasConsent", LogLevel.DEBUG)
        // Before init only the latest consent is kept and replayed during initialize.
        val manager = wildlifeAdsManager
        if (manager == null) {
            pendingConsent = hasConsent
            return
        }
        manager.setUserConsent(hasConsent)
    }

    @JvmStatic
    fun setCustomEventParams(keys: Array<String>, values: Array<String>, count: Int) {
        // Before init, incoming keys are added to the buffer, and a key seen again takes the newer
        // value (for example, {a=1} then {a=2, b=3} leaves {a=2, b=3}). After init the map goes
        // straight to the manager.
        val incoming = zipParams(keys, values, count)
        val manager = wildlifeAdsManager
        if (manager == null) {
            val current = pendingCustomEventParams ?: emptyMap()
            pendingCustomEventParams = current + incoming
            return
        }
        manager.setCustomEventParams(incoming)
    }

    @JvmStatic
    fun removeCustomEventParams(keys: Array<String>) {
        // An empty key array is a no-op. Before init, with nothing buffered, there is nothing to
        // remove, so it returns.
        val toRemove = keys.toSet()
        if (toRemove.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager == null) {
            val current = pendingCustomEventParams ?: return
            pendingCustomEventParams = current - toRemove
            return
        }
        manager.removeCustomEventParams(toRemove)
    }

    @JvmStatic
    fun clearCustomEventParams() {
        // Clears the buffer as well as the manager's params, so a clear made before init also
        // stops older buffered params from being replayed.
        pendingCustomEventParams = null
        wildlifeAdsManager?.clearCustomEventParams()
    }

    @JvmStatic
    fun setExcludedEventParams(keys: Array<String>) {
        // Before init this replaces any earlier buffered set instead of adding to it.
        val set = keys.toSet()
        val manager = wildlifeAdsManager
        if (manager == null) {
            pendingExcludedEventParams = set
            return
        }
        manager.setExcludedEventParams(set)
    }

    @JvmStatic
    fun clearExcludedEventParams() {
        // Drops the buffered set and clears the manager's set when one exists.
        pendingExcludedEventParams = null
        wildlifeAdsManager?.clearExcludedEventParams()
    }

    @JvmStatic
    fun setConfigParams(keys: Array<String>, values: Array<String>, count: Int) {
        val incoming = zipParams(keys, values, count)
        // A call that yields no valid pairs changes nothing, either in the buffer or in the
        // manager.
        if (incoming.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager == null) {
            val current = pendingConfigParams ?: emptyMap()
            pendingConfigParams = current + incoming
            return
        }
        manager.setConfigParams(incoming)
    }

    @JvmStatic
    fun removeConfigParams(keys: Array<String>) {
        val toRemove = keys.toSet()
        if (toRemove.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager == null) {
            // Before init, removes keys from the buffered config params; with none buffered it
            // does nothing.
            val current = pendingConfigParams ?: return
            pendingConfigParams = current - toRemove
            return
        }
        manager.removeConfigParams(toRemove)
    }

    @JvmStatic
    fun setCreativeIds(ids: Array<String>) {
        WildLogger.log("[Bridge] setCreativeIds count=${ids.size}", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager == null) {
            // Before init, ids from several calls accumulate, with duplicates removed. After init
            // each call passes its ids to the manager as given.
            pendingCreativeIds.addAll(ids)
            return
        }
        manager.setCreativeIds(ids.toList())
    }

    @JvmStatic
    fun startCachingVideoAds() {
        WildLogger.log("[Bridge] startCachingVideoAds", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager == null) {
            // Remembered as a flag so initialize can start caching right after the pending values
            // are applied.
            pendingStartCachingVideoAds = true
            return
        }
        manager.startCachingVideoAds()
    }

    @JvmStatic
    fun setOfflineBypassListener(callback: IAdCallbacks.OfflineBypassCallback) {
        WildLogger.log("[Bridge] setOfflineBypassListener", LogLevel.DEBUG)
        // Adapts the Unity callback to the SDK listener by flattening each status object into its
        // six fields.
        val listener = IOfflineBypassListener { status ->
            callback.onOfflineBypassChanged(
                status.isBypassing,
                status.airplaneMode,
                status.wifiEnabled,
                status.mobileDataEnabled,
                status.hasActiveNetwork,
                status.trigger,
            )
        }
        // Stored so initialize can attach it to a manager created later, and attached now when a
        // manager already exists.
        offlineBypassListener = listener
        wildlifeAdsManager?.setOfflineBypassListener(listener)
    }

    @JvmStatic
    fun clearOfflineBypassListener() {
        WildLogger.log("[Bridge] clearOfflineBypassListener", LogLevel.DEBUG)
        // Resetting the field also keeps a later initialize from attaching the old listener.
        offlineBypassListener = null
        wildlifeAdsManager?.setOfflineBypassListener(null)
    }

    @JvmStatic
    fun getOfflineBypassStatus(): String {
        // With no manager this reports a default status: not bypassing, no airplane mode, wifi and
        // mobile data on, an active network, and trigger "query".
        val status =
            wildlifeAdsManager?.getOfflineBypassStatus()
                ?: OfflineBypassStatus(
                    isBypassing = false,
                    airplaneMode = false,
                    wifiEnabled = true,
                    mobileDataEnabled = true,
                    hasActiveNetwork = true,
                    trigger = "query",
                )
        // Six pipe-joined fields in a fixed order. The default status gives
        // false|false|true|true|true|query.
        return listOf(
            status.isBypassing.toString(),
            status.airplaneMode.toString(),
            status.wifiEnabled.toString(),
            status.mobileDataEnabled.toString(),
            status.hasActiveNetwork.toString(),
            status.trigger,
        ).joinToString("|")
    }

    @JvmStatic
    fun initializeMediation(onComplete: Runnable) {
        WildLogger.log("[Bridge] initializeMediation", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        // Before initialize nothing is started, but onComplete still runs right away.
        if (manager == null) {
            WildLogger.log("[Bridge] initializeMediation before initialize; ignoring", LogLevel.WARNING)
            onComplete.run()
            return
        }
        manager.initializeMediation { onComplete.run() }
    }

    private fun zipParams(
        keys: Array<String>,
        values: Array<String>,
        count: Int
    ): Map<String, String> {
        // Pairs keys[i] with values[i] for i below count, capped at the length of the shorter
        // array. For example, keys [a, "", b], values [1, 2] and count 5 give size 2 and the
        // result {a=1}.
        if (count <= 0) return emptyMap()
        val size = minOf(count, keys.size, values.size)
        // LinkedHashMap keeps the pairs in array order. A repeated key keeps its first position
        // but takes the later value.
        val result = LinkedHashMap<String, String>(size)
        for (i in 0 until size) {
            val key = keys[i]
            // Empty keys are dropped, and their values with them.
            if (key.isEmpty()) continue
            result[key] = values[i]
        }
        return result
    }

    private fun onInitializeComplete(callback: Runnable) {
        WildLogger.log("[Bridge] initialization complete", LogLevel.INFO)
        // Set before the callback runs, so code inside the callback already sees the bridge as
        // initialized.
        isInitialized = true
        callback.run()
    }

    @JvmStatic
    fun destroyBanner() {
        // Like the other isInitialized-gated calls, this is silently ignored until initialization
        // completes; it is not buffered.
        if (!isInitialized) return
        WildLogger.log("[Bridge] destroyBanner", LogLevel.DEBUG)
        wildlifeAdsManager?.destroyBanner()
    }

    @JvmStatic
    fun hideBanner() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] hideBanner", LogLevel.DEBUG)
        wildlifeAdsManager?.hideBanner()
    }

    @JvmStatic
    fun getDisplayedBannerSize(): DoubleArray {
        // An empty array means either not initialized or no banner size is available.
        if (!isInitialized) return DoubleArray(0)
        return wildlifeAdsManager?.getDisplayedBannerSize()?.toUnityArray() ?: DoubleArray(0)
    }

    @JvmStatic
    fun getInterstitialAdUnitIds(): String {
        if (!isInitialized) return ""
        // Ad unit ids come back one per line, and an empty string means none or not initialized.
        return wildlifeAdsManager?.getInterstitialAdUnitIds()?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun getMaxViews(adUnitId: String?, adType: Int): Int {
        if (!isInitialized) return 0
        // Integer ad types are converted with mapAdType, so an unknown code is queried as
        // INTERSTITIAL.
        return wildlifeAdsManager?.getMaxViews(adUnitId, mapAdType(adType)) ?: 0
    }

    @JvmStatic
    fun getPrioritizedInterstitialAds(): String {
        if (!isInitialized) return ""
        // Newline-separated lines in the serializeWildAdInfo format.
        val ads = wildlifeAdsManager?.getPrioritizedInterstitialAds() ?: return ""
        return serializeWildAdInfoList(ads)
    }

    @JvmStatic
    fun getPrioritizedRewardedAds(): String {
        if (!isInitialized) return ""
        // Newline-separated lines in the serializeWildAdInfo format, for rewarded ads.
        val ads = wildlifeAdsManager?.getPrioritizedRewardedAds() ?: return ""
        return serializeWildAdInfoList(ads)
    }

    @JvmStatic
    fun getRemainingViews(adUnitId: String?, adType: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getRemainingViews(adUnitId, mapAdType(adType)) ?: 0
    }

    @JvmStatic
    fun getRewardedAdUnitIds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.getRewardedAdUnitIds()?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun getSecondsToResetImpressionCount(adUnitId: String?): Int {
        if (!isInitialized) return 0
        // Returns 0 both before initialization and when the manager reports 0.
        return wildlifeAdsManager?.getSecondsToResetImpressionCount(adUnitId) ?: 0
    }

    /**
     * Checks only that the manager exists, not isInitialized, so it can be answered while
     * initialization is still running.
     */
    @JvmStatic
    fun hasHighValueAdCached(): Boolean =
        wildlifeAdsManager?.hasHighValueAdCached() ?: false

    @JvmStatic
    fun hasHighValueAdCached(thresholdMicros: Double): Boolean =
        wildlifeAdsManager?.hasHighValueAdCached(thresholdMicros) ?: false

    @JvmStatic
    fun isMaxImpressionsPerDayEnabled(adUnitId: String?, adType: Int): Boolean {
        if (!isInitialized) return false
        // Returns false until initialization completes or when the manager has no answer.
        return wildlifeAdsManager?.isMaxImpressionsPerDayEnabled(adUnitId, mapAdType(adType))
            ?: false
    }

    @JvmStatic
    fun reportRewardedButtonAnalytics(adUnitId: String?) {
        // Needs only the manager, not completed initialization; with no manager the call is
        // dropped.
        wildlifeAdsManager?.reportRewardedButtonAnalytics(adUnitId)
    }

    @JvmStatic
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isInterstitialAdUnitLoaded(adUnitId) ?: false
    }

    @JvmStatic
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isRewardedAdUnitLoaded(adUnitId) ?: false
    }

    /**
     * Like hasHighValueAdCached, gated only on the manager existing.
     */
    @JvmStatic
    fun checkInterstitialAdFill(adUnitId: String?): Boolean =
        wildlifeAdsManager?.checkInterstitialAdFill(adUnitId) ?: false

    @JvmStatic
    fun checkRewardedAdFill(adUnitId: String?): Boolean =
        wildlifeAdsManager?.checkRewardedAdFill(adUnitId) ?: false

    @JvmStatic
    fun evaluateShowRewardedButtonOpportunity(adUnitId: String?): Boolean {
        if (!isInitialized) return false
        // Returns false until initialization completes.
        return wildlifeAdsManager?.evaluateShowRewardedButtonOpportunity(adUnitId) ?: false
    }

    @JvmStatic
    fun logOpportunityFailed(
        adUnitId: String?,
        adType: Int,
        errorMessage: String?,
        trackingId: String?
    ) {
        // Forwarded whenever a manager exists, with the int ad type converted by mapAdType.
        wildlifeAdsManager?.logOpportunityFailed(
            trackingId, mapAdType(adType), adUnitId, errorMessage
        )
    }

    @JvmStatic
    fun logCustomImpression(
        adUnitId: String,
        revenueCurrency: String,
        mediationName: String,
        networkName: String,
        isEstimated: Boolean,
        revenue: Double,
        hasRevenue: Boolean,
        revenuePrecision: String,
        customDataKeys: Array<String>,
        customDataValues: Array<String>,
        customDataCount: Int,
    ) {
        val manager = wildlifeAdsManager
        // Without a manager the impression is logged as a warning and discarded, not buffered.
        if (manager == null) {
            WildLogger.log("[Bridge] logCustomImpression before initialize; dropped", LogLevel.WARNING)
            return
        }
        // When hasRevenue is false the revenue is passed as null, so a 0.0 sent from Unity is not
        // mistaken for real revenue.
        manager.logCustomImpression(
            CustomAdImpression(
                providerPlacementId = adUnitId,
                currency = revenueCurrency,
                source = networkName,
                revenue = if (hasRevenue) revenue else null,
                params = zipParams(customDataKeys, customDataValues, customDataCount),
            )
        )
    }

    @JvmStatic
    fun updatePlayerId(playerId: String?) {
        // Dropped unless initialization has completed.
        if (!isInitialized) return
        WildLogger.log("[Bridge] updatePlayerId", LogLevel.DEBUG)
        wildlifeAdsManager?.updatePlayerId(playerId)
    }

    @JvmStatic
    fun trackAppEvent(
        eventName: String,
        keys: Array<String>,
        values: Array<String>,
        count: Int,
    ) {
        val parameters = zipParams(keys, values, count)
        // Dropped silently when no manager exists.
        wildlifeAdsManager?.trackAppEvent(eventName, parameters)
    }

    @JvmStatic
    fun createAdOpportunity(
        adType: Int,
        adUnitId: String?,
        keys: Array<String>,
        values: Array<String>,
        count: Int,
    ): String {
        WildLogger.log("[Show] createAdOpportunity placement=$adUnitId", LogLevel.DEBUG)
        // An empty string signals that no opportunity was created because there is no manager.
        val manager = wildlifeAdsManager ?: return ""
        val id = manager.createAdOpportunity(
            mapAdType(adType),
            adUnitId,
            zipParams(keys, values, count),
        )
        return id
    }

    @JvmStatic
    fun showBanner(position: Int) {
        if (!isInitialized) return
        WildLogger.log("[Bridge] showBanner position=$position", LogLevel.DEBUG)
        // The int position goes through mapBannerAutoPosition, so unknown codes show at
        // LEFT_RIGHT.
        wildlifeAdsManager?.showBanner(mapBannerAutoPosition(position))
    }

    @JvmStatic
    fun showBannerWithPositions(portraitPosition: Int, landscapePosition: Int) {
        if (!isInitialized) return
        WildLogger.log(
            "[Bridge] showBanner portrait_position=$portraitPosition " +
                "landscape_position=$landscapePosition", LogLevel.DEBUG
        )
        // Separate positions for portrait and landscape, each mapped the same way as in
        // showBanner.
        wildlifeAdsManager?.showBanner(
            BannerPositions(
                mapBannerAutoPosition(portraitPosition),
                mapBannerAutoPosition(landscapePosition)
            )
        )
    }

    @JvmStatic
    fun showDebugView() {
        // Ignored until initialization completes.
        if (!isInitialized) return
        WildLogger.log("[Bridge] showDebugView", LogLevel.DEBUG)
        wildlifeAdsManager?.showDebugView()
    }

    @JvmStatic
    fun showInterstitialAd(
        placement: String,
        opportunityId: String?,
        adClosedCallback: IAdCallbacks.AdInfoCallback,
        displayedCallback: IAdCallbacks.DisplayedCallback,
        customDataKeys: Array<String>,
        customDataValues: Array<String>,
        customDataCount: Int,
        maxWaitMs: Long,
    ) {
        WildLogger.log("[Bridge] showInterstitialAd placement=$placement max_wait_ms=$maxWaitMs", LogLevel.DEBUG)
        // Without a manager, failure is reported at once through the display callback, with zeros
        // and empty strings, error code -1 and "SDK not initialized". The stored display-failed
        // callback is also notified.
        if (wildlifeAdsManager == null) {
            displayedCallback.onError(
                placement, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized"
            )
            notifyDisplayFailedBeforeInit(placement, mapAdTypeToInt(AdType.INTERSTITIAL))
            return
        }
        // A missing or malformed opportunity id becomes null instead of throwing.
        val parsedOpportunityId = parseUuid(opportunityId)
        // The closed and show-result lambdas capture placement so every callback reports the
        // placement it was shown for.
        wildlifeAdsManager?.showInterstitialAd(
            placement,
            parsedOpportunityId,
            { data -> onInterstitialAdClosed(adClosedCallback, placement, data) },
            { data, error -> onInterstitialAdShowResult(displayedCallback, placement, data, error) },
            zipParams(customDataKeys, customDataValues, customDataCount),
            maxWaitMs,
        )
    }

    @JvmStatic
    fun showRewardedAd(
        placement: String,
        opportunityId: String?,
        rewardEarnedCallback: IAdCallbacks.AdInfoCallback,
        adClosedCallback: IAdCallbacks.AdInfoCallback,
        displayedCallback: IAdCallbacks.DisplayedCallback,
        customDataKeys: Array<String>,
        customDataValues: Array<String>,
        customDataCount: Int,
        maxWaitMs: Long,
    ) {
        WildLogger.log("[Bridge] showRewardedAd placement=$placement max_wait_ms=$maxWaitMs", LogLevel.DEBUG)
        // Same synchronous failure path as showInterstitialAd, reported with the REWARDED type
        // code.
        if (wildlifeAdsManager == null) {
            displayedCallback.onError(
                placement, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized"
            )
            notifyDisplayFailedBeforeInit(placement, mapAdTypeToInt(AdType.REWARDED))
            return
        }
        val parsedOpportunityId = parseUuid(opportunityId)
        // Three separate callbacks: reward earned, closed, and show result.
        wildlifeAdsManager?.showRewardedAd(
            placement,
            parsedOpportunityId,
            { data -> onRewardedAdRewarded(rewardEarnedCallback, placement, data) },
            { data -> onRewardedAdClosed(adClosedCallback, placement, data) },
            { data, error -> onRewardedAdShowResult(displayedCallback, placement, data, error) },
            zipParams(customDataKeys, customDataValues, customDataCount),
            maxWaitMs,
        )
    }

    @JvmStatic
    fun showHostedBanner(
        placement: String,
        normalizedX: Double,
        normalizedY: Double,
        normalizedWidth: Double,
        normalizedHeight: Double,
        callback: IAdCallbacks.HostedBannerErrorCallback,
    ) {
        WildLogger.log("[Bridge] showBanner placement=$placement", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        val activity = UnityPlayer.currentActivity
        // A missing manager is reported as MediationNotInitialized (code 10); a missing activity
        // is reported as OpportunityFailed (code 21).
        if (manager == null || activity == null) {
            val error = if (manager == null) {
                AdError.MediationNotInitialized()
            } else {
                AdError.OpportunityFailed("no Unity activity")
            }
            callback.onHostedBannerError(mapAdErrorToCode(error), error.message ?: "", placement)
            return
        }

        // The view lookup and the banner frame are built on the UI thread because they read view
        // sizes.
        activity.runOnUiThread {
            // The frame is measured against the activity's content view, the root that holds app
            // content.
            val container = activity.findViewById<ViewGroup>(android.R.id.content)
            if (container == null) {
                val error = AdError.OpportunityFailed("no Unity view to host the banner in")
                callback.onHostedBannerError(mapAdErrorToCode(error), error.message ?: "", placement)
                return@runOnUiThread
            }
            // Normalized values are scaled by the container's pixel size and rounded. On a
            // 1080x1920 container, x 0.25 and width 0.5 give 270 and 540. A container not yet laid
            // out gives a zero-sized frame.
            val frame = HostedBannerFrame(
                (normalizedX * container.width).roundToInt(),
                (normalizedY * container.height).roundToInt(),
                (normalizedWidth * container.width).roundToInt(),
                (normalizedHeight * container.height).roundToInt(),
            )
            // Only failures come back, through onHostedBannerFailed, which reports the same code
            // and message shape as the early errors.
            manager.showBanner(placement, frame) { error ->
                onHostedBannerFailed(callback, placement, error)
            }
        }
    }

    @JvmStatic
    fun getDisplayedHostedBannerSize(placement: String): DoubleArray {
        // Size of the hosted banner for this placement, or an empty array before init or when
        // there is none.
        if (!isInitialized) return DoubleArray(0)
        return wildlifeAdsManager?.getDisplayedBannerSize(placement)?.toUnityArray()
            ?: DoubleArray(0)
    }

    @JvmStatic
    fun hideHostedBanner(placement: String) {
        WildLogger.log("[Bridge] hideBanner placement=$placement", LogLevel.DEBUG)
        // Needs only a manager, not completed initialization.
        wildlifeAdsManager?.hideBanner(placement)
    }

    @JvmStatic
    fun destroyHostedBanner(placement: String) {
        WildLogger.log("[Bridge] destroyBanner placement=$placement", LogLevel.DEBUG)
        // Needs only a manager, not completed initialization.
        wildlifeAdsManager?.destroyBanner(placement)
    }

    /**
     * Null for a null input, and null instead of an IllegalArgumentException for text that
     * UUID.fromString rejects.
     */
    private fun parseUuid(opportunityId: String?): UUID? {
        if (opportunityId == null) return null
        return runCatching { UUID.fromString(opportunityId) }.getOrNull()
    }

    /**
     * Reports a display failure with code -1 and mostly empty fields through the callback saved by
     * initialize. It does nothing when none was saved.
     */
    private fun notifyDisplayFailedBeforeInit(placement: String, adTypeInt: Int) {
        adDisplayFailedCallback?.onAdDisplayFailed(
            -1,
            "SDK not initialized",
            0,
            0.0,
            placement,
            adTypeInt,
            "",
            "",
            "",
            "",
            "",
        )
    }

    /**
     * Unity type codes: 0 rewarded, 1 interstitial, 2 banner. Any other value is treated as
     * interstitial.
     */
    private fun mapAdType(adType: Int): AdType {
        return when (adType) {
            0 -> AdType.REWARDED
            1 -> AdType.INTERSTITIAL
            2 -> AdType.BANNER
            else -> AdType.INTERSTITIAL
        }
    }

    /**
     * Reports the impression strategy as its enum constant name.
     */
    private fun serializeStrategy(data: AdOpportunityData): String = data.impressionStrategy.name

    /**
     * Replaces pipes with underscores and newlines with spaces so a value cannot add fields or
     * lines. For example, "a|b\nc" becomes "a_b c".
     */
    private fun wireSafe(value: String): String = value.replace('|', '_').replace('\n', ' ')

    /**
     * Exhaustive over MediationId, so adding a constant to it breaks compilation here until it is
     * given a code.
     */
    private fun mapMediationIdToInt(id: MediationId): Int = when (id) {
        MediationId.LEVEL_PLAY        -> 0
        MediationId.MAX               -> 1
        MediationId.X3M               -> 2
        MediationId.TEST_MEDIATION    -> 3
        MediationId.HEADLESS          -> 4
        MediationId.NONE              -> 5
    }

    /**
     * Inverse of mapAdType for the three known types.
     */
    private fun mapAdTypeToInt(type: AdType): Int = when (type) {
        AdType.REWARDED     -> 0
        AdType.INTERSTITIAL -> 1
        AdType.BANNER       -> 2
    }

    /**
     * -1 when no served ad type is known.
     */
    private fun mapServedAdTypeToInt(type: AdType?): Int =
        type?.let(::mapAdTypeToInt) ?: -1

    /**
     * Exhaustive mapping of AdNetwork to codes 0 to 33; new constants must be added here to
     * compile.
     */
    private fun mapAdNetworkToInt(network: AdNetwork): Int = when (network) {
        AdNetwork.AD_COLONY         -> 0
        AdNetwork.AL_MEDIATION      -> 1
        AdNetwork.APP_LOVIN         -> 2
        AdNetwork.APPLOVIN_EXCHANGE -> 3
        AdNetwork.APS               -> 4
        AdNetwork.BID_MACHINE       -> 5
        AdNetwork.BIGO_ADS          -> 6
        AdNetwork.CHART_BOOST       -> 7
        AdNetwork.DIRECT_DEALS      -> 8
        AdNetwork.DT_EXCHANGE       -> 9
        AdNetwork.FACEBOOK          -> 10
        AdNetwork.FYBER             -> 11
        AdNetwork.ADMOB             -> 12
        AdNetwork.HYPR_MX           -> 13
        AdNetwork.IN_MOBI           -> 14
        AdNetwork.IN_MOBI_NATIVE    -> 15
        AdNetwork.IRON_SOURCE       -> 16
        AdNetwork.LIFTOFF           -> 17
        AdNetwork.MINTEGRAL         -> 18
        AdNetwork.MOBILE_FUX        -> 19
        AdNetwork.MOLOCO            -> 20
        AdNetwork.OGURY             -> 21
        AdNetwork.PANGLE            -> 22
        AdNetwork.SCALEMONK         -> 23
        AdNetwork.SMAAO             -> 24
        AdNetwork.SUPER_AWESOME     -> 25
        AdNetwork.TAP_JOY           -> 26
        AdNetwork.TENCENT           -> 27
        AdNetwork.UN                -> 28
        AdNetwork.UNITY_ADS         -> 29
        AdNetwork.VERVE             -> 30
        AdNetwork.VUNGLE            -> 31
        AdNetwork.YANDEX            -> 32
        AdNetwork.UNKNOWN           -> 33
    }

    /**
     * Serializes one [WildAdInfo] as a pipe-separated line of the wire format.
     */
    private fun serializeWildAdInfo(wildAdInfo: WildAdInfo): String {
        // Ten fields in fixed order: mediation code, bid floor, network name, network code,
        // revenue, precision, ad unit id, ad type code, served type code and creative id. Only the
        // creative id goes through wireSafe.
        return buildString {
            append(mapMediationIdToInt(wildAdInfo.mediationId))
            append('|'); append(wildAdInfo.bidFloor)
            append('|'); append(wildAdInfo.adNetworkName)
            append('|'); append(mapAdNetworkToInt(wildAdInfo.adNetwork))
            append('|'); append(wildAdInfo.revenue)
            append('|'); append(wildAdInfo.precision)
            append('|'); append(wildAdInfo.adUnitId)
            append('|'); append(mapAdTypeToInt(wildAdInfo.adType))
            append('|'); append(mapServedAdTypeToInt(wildAdInfo.servedAdType))
            append('|'); append(wireSafe(wildAdInfo.creativeId))
        }
    }

    private fun serializeWildAdInfoList(ads: List<WildAdInfo>): String {
        // One line per ad, joined by newlines; an empty list gives "".
        return ads.joinToString("\n", transform = ::serializeWildAdInfo)
    }

    private fun mapAdErrorToCode(error: AdError): Int {
        // Subtypes not listed, including any added later, map to 99.
        return when (error) {
            is AdError.DisabledPlacement        -> 0
            is AdError.AdNotReady               -> 1
            is AdError.MediationNotInitialized  -> 10
            is AdError.AdPresentationFailed     -> 3
            is AdError.DailyLimitReached        -> 5
            is AdError.BreaksIntervalRule       -> 6
            is AdError.BreaksPayingUserRule     -> 7
            is AdError.BreaksFirstSessionRule   -> 8
            is AdError.MemoryLimitReached       -> 9
            is AdError.ConfigNotReady           -> 11
            is AdError.LoadCanceled             -> 12
            is AdError.FailedToLoad             -> 13
            is AdError.FailedToInitializeMediation -> 14
            is AdError.NotEnoughTimeInBackground   -> 15
            is AdError.IncompatibleConfig       -> 16
            is AdError.EvaluateDisplayFailed    -> 17
            is AdError.MediationNoFill          -> 18
            is AdError.AlreadyShowingAd         -> 20
            is AdError.OpportunityFailed        -> 21
            is AdError.InitializationSkipped    -> 22
            is AdError.AdWithheld               -> 23
            else                                -> 99
        }
    }

    private fun onInterstitialAdClosed(
        callback: IAdCallbacks.AdInfoCallback,
        placement: String,
        data: AdOpportunityData,
    ) {
        WildLogger.log("[Bridge] Interstitial ad closed", LogLevel.DEBUG)
        // Sends placement, mediation code, revenue, ad type code, opportunity id, strategy name,
        // and the cached interstitial, cached rewarded and displayed ad lists as serialized text.
        callback.onCallback(
            placement,
            mapMediationIdToInt(data.mediationId),
            data.revenue,
            mapAdTypeToInt(data.placementAdType),
            data.opportunityId,
            serializeStrategy(data),
            serializeWildAdInfoList(data.cachedInterstitialAdInfos),
            serializeWildAdInfoList(data.cachedRewardedAdInfos),
            serializeWildAdInfoList(data.displayedAdInfos)
        )
    }

    private fun onInterstitialAdShowResult(
        callback: IAdCallbacks.DisplayedCallback,
        placement: String,
        data: AdOpportunityData,
        error: AdError?,
    ) {
        // A non-null error means failure: the same nine values are sent plus the mapped error code
        // and a message, with "Unknown error" when the message is null.
        if (error != null) {
            WildLogger.log("[Bridge] showInterstitialAd failed reason=${error.message}", LogLevel.ERROR)
            callback.onError(
                placement,
                mapMediationIdToInt(data.mediationId),
                data.revenue,
                mapAdTypeToInt(data.placementAdType),
                data.opportunityId,
                serializeStrategy(data),
                serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                serializeWildAdInfoList(data.cachedRewardedAdInfos),
                serializeWildAdInfoList(data.displayedAdInfos),
                mapAdErrorToCode(error),
                error.message ?: "Unknown error"
            )
        } else {
            WildLogger.log("[Bridge] Interstitial ad shown successfully", LogLevel.DEBUG)
            callback.onSuccess(
                placement,
                mapMediationIdToInt(data.mediationId),
                data.revenue,
                mapAdTypeToInt(data.placementAdType),
                data.opportunityId,
                serializeStrategy(data),
                serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                serializeWildAdInfoList(data.cachedRewardedAdInfos),
                serializeWildAdInfoList(data.displayedAdInfos)
            )
        }
    }

    private fun onRewardedAdRewarded(
        callback: IAdCallbacks.AdInfoCallback,
        placement: String,
        data: AdOpportunityData,
    ) {
        WildLogger.log("[Bridge] reward earned", LogLevel.DEBUG)
        // Fires when the reward is earned, with the same nine values as the closed callback.
        callback.onCallback(
            placement,
            mapMediationIdToInt(data.mediationId),
            data.revenue,
            mapAdTypeToInt(data.placementAdType),
            data.opportunityId,
            serializeStrategy(data),
            serializeWildAdInfoList(data.cachedInterstitialAdInfos),
            serializeWildAdInfoList(data.cachedRewardedAdInfos),
            serializeWildAdInfoList(data.displayedAdInfos)
        )
    }

    private fun onRewardedAdClosed(
        callback: IAdCallbacks.AdInfoCallback,
        placement: String,
        data: AdOpportunityData,
    ) {
        WildLogger.log("[Bridge] Rewarded ad closed", LogLevel.DEBUG)
        // Same nine values as the other ad-info callbacks, sent when the rewarded ad closes.
        callback.onCallback(
            placement,
            mapMediationIdToInt(data.mediationId),
            data.revenue,
            mapAdTypeToInt(data.placementAdType),
            data.opportunityId,
            serializeStrategy(data),
            serializeWildAdInfoList(data.cachedInterstitialAdInfos),
            serializeWildAdInfoList(data.cachedRewardedAdInfos),
            serializeWildAdInfoList(data.displayedAdInfos)
        )
    }

    private fun onRewardedAdShowResult(
        callback: IAdCallbacks.DisplayedCallback,
        placement: String,
        data: AdOpportunityData,
        error: AdError?,
    ) {
        // Same success and failure split as onInterstitialAdShowResult.
        if (error != null) {
            WildLogger.log("[Bridge] showRewardedAd failed reason=${error.message}", LogLevel.ERROR)
            callback.onError(
                placement,
                mapMediationIdToInt(data.mediationId),
                data.revenue,
                mapAdTypeToInt(data.placementAdType),
                data.opportunityId,
                serializeStrategy(data),
                serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                serializeWildAdInfoList(data.cachedRewardedAdInfos),
                serializeWildAdInfoList(data.displayedAdInfos),
                mapAdErrorToCode(error),
                error.message ?: "Unknown error"
            )
        } else {
            WildLogger.log("[Bridge] Rewarded ad shown successfully", LogLevel.DEBUG)
            callback.onSuccess(
                placement,
                mapMediationIdToInt(data.mediationId),
                data.revenue,
                mapAdTypeToInt(data.placementAdType),
                data.opportunityId,
                serializeStrategy(data),
                serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                serializeWildAdInfoList(data.cachedRewardedAdInfos),
                serializeWildAdInfoList(data.displayedAdInfos)
            )
        }
    }

    private fun onHostedBannerFailed(
        callback: IAdCallbacks.HostedBannerErrorCallback,
        placement: String,
        e: AdError,
    ) {
        // A null error message is passed as an empty string.
        callback.onHostedBannerError(mapAdErrorToCode(e), e.message ?: "", placement)
    }

    /**
     * Unity position codes 0 to 5. Any other value falls back to LEFT_RIGHT.
     */
    private fun mapBannerAutoPosition(value: Int): BannerAutoPosition = when (value) {
        0 -> BannerAutoPosition.LEFT_RIGHT
        1 -> BannerAutoPosition.TOP_BOTTOM
        2 -> BannerAutoPosition.TOP
        3 -> BannerAutoPosition.BOTTOM
        4 -> BannerAutoPosition.LEFT
        5 -> BannerAutoPosition.RIGHT
        else -> BannerAutoPosition.LEFT_RIGHT
    }
}
