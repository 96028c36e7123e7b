/*
 * Defines the analytics events as small classes that hold their inputs and build a
 * string-to-string parameter map on demand, each under a fixed event name. Every event extends
 * Event, whose getParameters creates a new ordered map and fills it through the subclass's params;
 * shared extension helpers (putOpt, putError, putAd, putBanner, putOpportunity, putRequest,
 * putOutcome, putCloseSummary) write the common groups of keys. Because each helper writes into
 * the same map, a later put under an existing key replaces the earlier value, so the order of
 * helper calls inside params decides which source wins. Some values are fixed when an event is
 * constructed (the init durations); others, such as banner elapsed time, are read each time
 * getParameters runs.
 */
package adsmanager.core.analytics

import adsmanager.core.analytics.AnalyticsParamKeys as K
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.ViewInterruptCause
import adsmanager.core.internal.ViewInterruptSignal
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.forceclose.ForceCloseSummary
import java.util.UUID

/** One analytics event: its name ("ads:view-start") and its parameters. */
interface IAnalyticsEvent {
    /**
     * The event name the wrapper logs; Event returns the constant given to its constructor.
     */
    fun getName(): String

    /**
     * The event's parameters as strings; for Event this is rebuilt on every call rather than
     * cached.
     */
    fun getParameters(): Map<String, String>
}

/**
 * The SDK's analytics events, grouped by what they report. Each one turns its arguments into the
 * parameters the platform wrapper sends; optional values that are missing are left out.
 */
object AnalyticsEvents {
    /** An event with a fixed name whose parameters come from [params]. */
    abstract class Event(private val name: String) : IAnalyticsEvent {
        /**
         * Final so that a subclass can only choose its name through the constructor and cannot
         * change it per call.
         */
        final override fun getName(): String = name

        /**
         * Each call builds a fresh LinkedHashMap, so keys keep the order params first wrote them;
         * when a key is written again, its value changes but its position does not. Anything
         * params reads from the clock or from mutable inputs is taken at this call, not when the
         * event was constructed.
         */
        final override fun getParameters(): Map<String, String> = LinkedHashMap<String, String>().apply { params() }

        /**
         * Fills the receiver map; it runs inside getParameters, and a subclass may call the shared
         * helpers below in whatever order sets which value wins for a repeated key.
         */
        protected abstract fun MutableMap<String, String>.params()
    }

    /**
     * Writes value.toString() only when value is non-null, so a null leaves no key at all (a
     * Double 0.5 becomes "0.5" and a Long 1500 becomes "1500").
     */
    internal fun MutableMap<String, String>.putOpt(key: String, value: Any?) {
        if (value != null) put(key, value.toString())
    }

    /**
     * Writes the error code and, when they are non-null, its message and mediation code;
     * waterfallParams go in last, so any of their keys that match one written earlier replace it.
     */
    internal fun MutableMap<String, String>.putError(error: AdError) {
        put(K.ERROR_CODE, error.code)
        putOpt(K.ERROR_DESCRIPTION, error.message)
        putOpt("mediation_error_code", error.mediationCode)
        // Copied as given, with no filtering, so a waterfall entry named like the error code key
        // would replace the code written above.
        putAll(error.waterfallParams)
    }

    /**
     * Writes the filled ad's identity and revenue; creativeId is put directly, while cache attempt
     * id and bid ceiling are left out when null.
     */
    internal fun MutableMap<String, String>.putAd(info: WildAdInfo) {
        put(K.MEDIATION, info.mediationId.toString())
        put(K.PROVIDER, info.adNetworkName)
        put(K.AD_UNIT, info.adUnitId)
        put(K.TYPE, info.reportedAdType.stringValue)
        put(K.REVENUE, info.revenue.toString())
        put(K.CREATIVE_ID, info.creativeId)
        putOpt(K.CACHE_ATTEMPT_ID, info.cacheAttemptId)
        putOpt(K.BID_CEILING, info.bidCeiling)
        // The ad's internalParams and then its analyticsParams are copied last, so analyticsParams
        // win over internalParams, and both win over the fixed keys above when names clash.
        putAll(info.internalParams)
        putAll(info.analyticsParams)
    }

    /**
     * Writes a banner opportunity's placement and id with the time elapsed since the opportunity's
     * timestamp.
     */
    internal fun MutableMap<String, String>.putBanner(opportunity: BannerViewOpportunity) {
        put(K.PLACEMENT, opportunity.placementName)
        put(K.PLACEMENT_AD_TYPE, opportunity.adType.stringValue)
        put(K.OPPORTUNITY_ID, opportunity.id.toString())
        // Elapsed time is taken when getParameters runs, so calling it twice can give two values;
        // for example a timestamp of 1000 read at 1500 gives "500".
        put(K.MILLISECONDS_SINCE_OPPORTUNITY_START, (System.currentTimeMillis() - opportunity.timestamp).toString())
    }

    /**
     * Writes the view parameters first and the opportunity's own analytics params second, so the
     * latter replace any shared key; awaitingNextAdImpression is passed through and is true only
     * in OpportunityFail.
     */
    internal fun MutableMap<String, String>.putOpportunity(opportunity: AdOpportunityParams, awaitingNextAdImpression: Boolean = false) {
        putAll(opportunity.getAdsViewParams().dictionary)
        putAll(opportunity.analyticsParams(awaitingNextAdImpression))
    }

    /**
     * Force-close fields appear only when a summary exists; the creative close cause, if any, is
     * sent as its enum name in lower case.
     */
    internal fun MutableMap<String, String>.putCloseSummary(forceClose: ForceCloseSummary?, creativeClose: CreativeBlockCause?) {
        forceClose?.let {
            put(K.FORCE_CLOSE_SHOWN, it.wasShown.toString())
            put(K.FORCE_CLOSE_CLICKED, it.isClicked.toString())
            put(K.FORCE_CLOSE_DELAY_SECONDS, it.delaySeconds.toString())
        }
        putOpt("creative_close_cause", creativeClose?.name?.lowercase())
    }

    /**
     * Writes the cache request's identity, strategy and floors; every optional field goes through
     * putOpt and is left out when null.
     */
    internal fun MutableMap<String, String>.putRequest(request: CacheRequest) {
        put(K.MEDIATION, request.ssid)
        put(K.TYPE, request.adType.stringValue)
        put(K.AD_UNIT, request.adUnitId)
        put(K.CACHE_ATTEMPT_ID, request.attemptId.toString())
        put(K.CACHE_STRATEGY, request.loadBehavior.analyticsValue)
        put(K.RETRY_COUNT, request.retryCount.toString())
        putOpt(K.LOAD_TRIGGER, request.trigger?.value)
        putOpt(K.BID_FLOOR, request.bidFloor)
        putOpt(K.ECPM_BASE, request.rawEcpmInterstitialFloor)
        putOpt(K.BID_CEILING, request.bidCeiling)
        // Bid floor and bid ceiling params are merged after the single floor and ceiling keys
        // above, so either may replace them if it reuses a key.
        request.bidFloorParams?.let { putAll(it.analyticsParams()) }
        request.bidCeilingParams?.let { putAll(it.analyticsParams()) }
        putOpt(K.EXPIRED_CACHE_ATTEMPT_ID, request.expiredCacheAttemptId)
        putOpt(K.UNIT_ATTEMPT_SEQ, request.unitAttemptSeq)
        putOpt(K.BACKOFF_DELAY_MS, request.backoffDelayMs)
        putOpt(K.FLOOR_RETRY_COUNT, request.floorRetryCount)
        putOpt("load_on_close", request.loadOnClose)
        putOpt("nefta_track", request.track)
        putOpt("nefta_floor_source", request.floorSource)
        putOpt("nefta_insight_result", request.insightResult)
        putOpt("nefta_insight_latency_ms", request.insightLatencyMs)
        // Sent only when the request belongs to a chain; it is this attempt's start minus the
        // chain's start, e.g. a chain started at 10000 and an attempt started at 12500 give
        // "2500".
        request.chainStartedAtMs?.let { put(K.MILLISECONDS_SINCE_CACHE_FIRST_START, (request.startTimestamp - it).toString()) }
    }

    /**
     * Writes what the request ended with; called after putRequest, so every key here replaces a
     * matching one written from the request.
     */
    internal fun MutableMap<String, String>.putOutcome(request: CacheRequest) {
        // True only when the result is CacheResult.SUCCESS, false for any other result, and left
        // out while the result is still null.
        putOpt(K.SUCCESS, request.result?.let { it == adsmanager.core.internal.CacheResult.SUCCESS })
        // Load latency is finish minus start, written only once a finish timestamp is set; for
        // example start 2000 and finish 2750 give "750".
        request.finishTimestamp?.let { put(K.LOAD_LATENCY_MS, (it - request.startTimestamp).toString()) }
        putOpt(K.CREATIVE_MULTIPLIER, request.creativeMultiplier)
        putOpt(K.ADNET_MULTIPLIER, request.adNetMultiplier)
        putOpt(K.ECPM_MULTIPLIER, request.ecpmMultiplier)
        // APS bid params go in before the creative analysis and block stage, so those two win on a
        // clash.
        request.apsBid?.let { putAll(it.analyticsParams()) }
        putOpt("creative_analysis", request.creativeAnalysis)
        putOpt("creative_block_stage", request.creativeBlock?.stage)
    }

    /**
     * Events from SDK, mediation and Nefta start-up, plus config fetches and WebView preloading.
     */
    object Initialization {
        /** Nefta's session keys, stamped on every later event once Nefta starts. */
        fun sessionParams(optimizationType: NeftaOptimizationType): Map<String, String> =
            mapOf("nefta_optimization_type" to optimizationType.name.lowercase())

        /**
         * Records whether mediation is to be started and the WebView version at the moment
         * initialization begins.
         */
        class Start(private val webViewVersion: String, private val startMediation: Boolean) : Event("ads:initialization-start") {
            override fun MutableMap<String, String>.params() {
                put(K.WEBVIEW_VERSION, webViewVersion)
                put(K.START_MEDIATION, startMediation.toString())
            }
        }

        /**
         * Reports how initialization succeeded; only the start timestamp is taken, and the
         * duration is worked out from it.
         */
        class Success(
            startTimestamp: Long,
            private val analyticsStack: String,
            private val startMediation: Boolean,
            private val configSource: String,
        ) : Event("ads:initialization-success") {
            /**
             * Measured when the event is constructed, so it should be built as soon as
             * initialization ends; a later getParameters still reports this same number.
             */
            private val durationMs = System.currentTimeMillis() - startTimestamp

            override fun MutableMap<String, String>.params() {
                put(K.INIT_DURATION, durationMs.toString())
                put(K.ANALYTICS_STACK, analyticsStack)
                put(K.START_MEDIATION, startMediation.toString())
                put(K.CONFIG_SOURCE, configSource)
            }
        }

        /**
         * Failed initialization, carrying the stage it stopped at and, when known, a failure
         * reason.
         */
        class Fail(
            private val error: AdError,
            private val stage: Int,
            startTimestamp: Long,
            private val cause: SdkInitFailureReason?,
            private val analyticsStack: String,
            private val startMediation: Boolean,
        ) : Event("ads:initialization-fail") {
            /**
             * Like Success, the duration is fixed at construction, not at send time.
             */
            private val durationMs = System.currentTimeMillis() - startTimestamp

            override fun MutableMap<String, String>.params() {
                // The error keys go first; the duration, reason and stack written after them
                // replace any waterfall key that shares their name.
                putError(error)
                put("initialization_stage", stage.toString())
                put(K.INIT_DURATION, durationMs.toString())
                putOpt(K.FAILURE_REASON, cause?.value)
                put(K.ANALYTICS_STACK, analyticsStack)
                put(K.START_MEDIATION, startMediation.toString())
            }
        }

        /** A config fetch: mediation, player, source, trigger, duration, success and the error if any. */
        class ConfigFetch(
            private val mediation: String,
            private val playerId: String,
            private val configSource: String,
            private val trigger: String,
            private val durationMs: Long,
            private val success: Boolean,
            private val errorCode: String?,
            private val errorMessage: String?,
        ) : Event("ads:config-fetch") {
            /**
             * Error code and description are optional here and are left out on a successful fetch
             * where both are null.
             */
            override fun MutableMap<String, String>.params() {
                put(K.MEDIATION, mediation)
                put(K.PLAYER_ID, playerId)
                put(K.CONFIG_SOURCE, configSource)
                put(K.CONFIG_FETCH_TRIGGER, trigger)
                put(K.FETCH_DURATION, durationMs.toString())
                put(K.SUCCESS, success.toString())
                putOpt(K.ERROR_CODE, errorCode)
                putOpt(K.ERROR_DESCRIPTION, errorMessage)
            }
        }

        /**
         * A config field that was rejected: the field name, its raw value and a reason code, which
         * is sent under the failure reason key.
         */
        class ConfigInvalid(
            private val mediation: String,
            private val fieldName: String,
            private val value: String,
            private val reasonCode: String,
        ) : Event("ads:config-invalid") {
            override fun MutableMap<String, String>.params() {
                put(K.MEDIATION, mediation)
                put(K.CONFIG_FIELD, fieldName)
                put(K.CONFIG_VALUE, value)
                put(K.FAILURE_REASON, reasonCode)
            }
        }

        /**
         * Start of the mediation SDK's own initialization, with its SDK version and the consent
         * flag passed in.
         */
        class MediationStart(private val mediation: String, private val sdkVersion: String, private val userConsent: Boolean) :
            Event("ads:mediation-initialization-start") {
            override fun MutableMap<String, String>.params() {
                put(K.MEDIATION, mediation)
                put(K.MEDIATION_SDK_VERSION, sdkVersion)
                put(K.USER_CONSENT, userConsent.toString())
            }
        }

        /**
         * Mediation initialization success; the duration is again fixed when the event is
         * constructed.
         */
        class MediationSuccess(
            private val mediation: String,
            private val sdkVersion: String,
            startTimestamp: Long,
            private val userConsent: Boolean,
            private val extras: Map<String, String>,
        ) : Event("ads:mediation-initialization-success") {
            private val durationMs = System.currentTimeMillis() - startTimestamp

            override fun MutableMap<String, String>.params() {
                put(K.MEDIATION, mediation)
                put(K.MEDIATION_SDK_VERSION, sdkVersion)
                put(K.MEDIATION_INIT_DURATION, durationMs.toString())
                put(K.USER_CONSENT, userConsent.toString())
                // Extras are copied last and can replace any key above that they share.
                putAll(extras)
            }
        }

        /**
         * Mediation initialization failure; the error is written after the duration, so waterfall
         * params win on a clash.
         */
        class MediationFail(
            private val mediation: String,
            private val sdkVersion: String,
            startTimestamp: Long,
            private val error: AdError,
        ) : Event("ads:mediation-initialization-fail") {
            private val durationMs = System.currentTimeMillis() - startTimestamp

            override fun MutableMap<String, String>.params() {
                put(K.MEDIATION, mediation)
                put(K.MEDIATION_SDK_VERSION, sdkVersion)
                put(K.MEDIATION_INIT_DURATION, durationMs.toString())
                putError(error)
            }
        }

        /**
         * Uses the same sessionParams that other events get stamped with, so the optimization type
         * is spelled the same here and later.
         */
        class NeftaStart(private val sdkVersion: String, private val optimizationType: NeftaOptimizationType, private val hasConsent: Boolean) :
            Event("ads:nefta-initialization-start") {
            override fun MutableMap<String, String>.params() {
                put("nefta_sdk_version", sdkVersion)
                putAll(sessionParams(optimizationType))
                put(K.USER_CONSENT, hasConsent.toString())
            }
        }

        /**
         * Nefta success reports the nuid and a duration that the caller has already measured.
         */
        class NeftaSuccess(private val sdkVersion: String, private val nuid: String, private val durationMs: Long) :
            Event("ads:nefta-initialization-success") {
            override fun MutableMap<String, String>.params() {
                put("nefta_sdk_version", sdkVersion)
                put("nefta_nuid", nuid)
                put("nefta_initialization_duration", durationMs.toString())
            }
        }

        /**
         * Nefta failure; the SDK version and duration are optional because the failure can happen
         * before either is known.
         */
        class NeftaFail(private val error: String, private val details: String, private val sdkVersion: String?, private val durationMs: Long?) :
            Event("ads:nefta-initialization-fail") {
            override fun MutableMap<String, String>.params() {
                putOpt("nefta_sdk_version", sdkVersion)
                put(K.ERROR_CODE, error)
                put(K.ERROR_DESCRIPTION, details)
                putOpt("nefta_initialization_duration", durationMs)
            }
        }

        /**
         * A failed WebView preload: the exception goes under the error code key and the selector
         * under the error source key.
         */
        class WebViewPreloadFail(
            private val selector: String,
            private val mediation: String,
            private val exception: String,
            private val message: String?,
        ) : Event("ads:webview-preload-fail") {
            override fun MutableMap<String, String>.params() {
                put(K.ERROR_SOURCE, selector)
                put(K.MEDIATION, mediation)
                put(K.ERROR_CODE, exception)
                putOpt(K.ERROR_DESCRIPTION, message)
            }
        }
    }

    /**
     * Events about the offline-bypass check and the popup it may show.
     */
    object OfflineBypass {
        /**
         * Flattens the bypass status into one flag per key, next to the trigger and the two
         * choices passed in.
         */
        class Verdict(private val status: OfflineBypassStatus, private val internetOnly: Boolean, private val blockingPopup: Boolean) :
            Event("ads:offline-bypass") {
            override fun MutableMap<String, String>.params() {
                put("offline_bypassing", status.isBypassing.toString())
                put("airplane_mode", status.airplaneMode.toString())
                put("wifi_enabled", status.wifiEnabled.toString())
                put("mobile_data_enabled", status.mobileDataEnabled.toString())
                put("has_active_network", status.hasActiveNetwork.toString())
                put("offline_bypass_trigger", status.trigger)
                put("internet_only", internetOnly.toString())
                put("show_blocking_popup", blockingPopup.toString())
            }
        }

        /**
         * A popup event with an optional status that is left out when null.
         */
        class Popup(private val event: String, private val status: String?) : Event("ads:offline-bypass-popup") {
            override fun MutableMap<String, String>.params() {
                put("popup_event", event)
                putOpt("popup_status", status)
            }
        }

        /**
         * The raw value that could not be read is sent as the error description.
         */
        class ReadFail(private val selector: String, private val rawValue: String) : Event("ads:offline-bypass-read-fail") {
            override fun MutableMap<String, String>.params() {
                put(K.ERROR_SOURCE, selector)
                put(K.ERROR_DESCRIPTION, rawValue)
            }
        }
    }

    /**
     * Events about creatives that are blocked.
     */
    object Creative {
        class Blocked(
            private val block: CreativeBlock,
            private val mediation: String,
            private val adType: AdType,
            private val adUnitId: String?,
            private val networkName: String?,
            private val creativeId: String?,
            private val cacheAttemptId: String?,
            private val opportunity: AdOpportunityParams?,
        ) : Event("ads:creative-blocked") {
            /**
             * The opportunity's view params go first, so the values below replace them; the
             * optional ones replace only when non-null, so a null adUnitId leaves the
             * opportunity's ad unit in place.
             */
            override fun MutableMap<String, String>.params() {
                opportunity?.let { putAll(it.getAdsViewParams().dictionary) }
                put(K.MEDIATION, mediation)
                put(K.TYPE, adType.stringValue)
                putOpt(K.AD_UNIT, adUnitId)
                putOpt(K.PROVIDER, networkName)
                putOpt(K.CREATIVE_ID, creativeId)
                putOpt(K.CACHE_ATTEMPT_ID, cacheAttemptId)
                // Stage and cause are sent as lower-case enum names, and the reason ids are joined
                // with commas, so two ids a and b give "a,b".
                put("creative_block_stage", block.stage.name.lowercase())
                put("creative_block_cause", block.incident.cause.name.lowercase())
                put("creative_block_reasons", block.incident.reasonIds.joinToString(","))
            }
        }
    }

    /**
     * Events about failures inside the SDK itself.
     */
    object Internal {
        /**
         * An internal failure with its source, code and message, all required.
         */
        class Error(private val source: String, private val error: String, private val message: String) : Event("ads:internal-error") {
            override fun MutableMap<String, String>.params() {
                put(K.ERROR_SOURCE, source)
                put(K.ERROR_CODE, error)
                put(K.ERROR_DESCRIPTION, message)
            }
        }
    }

    /**
     * Events about loading ads into the cache and about cache hits and misses.
     */
    object Cache {
        /**
         * Cache start carries only the request's own fields; no outcome is known yet.
         */
        class Start(private val request: CacheRequest) : Event("ads:cache-start") {
            override fun MutableMap<String, String>.params() = putRequest(request)
        }

        /**
         * Order here sets the winners: the request, then the ad if one is attached, then the
         * outcome, then the revenue argument, which replaces the revenue putAd wrote.
         */
        class Success(private val request: CacheRequest, private val revenue: Double) : Event("ads:cache-success") {
            override fun MutableMap<String, String>.params() {
                putRequest(request)
                request.adInfo?.let { putAd(it) }
                putOutcome(request)
                put(K.REVENUE, revenue.toString())
                // The request's provider replaces the ad network name from putAd only when it is
                // non-null.
                putOpt(K.PROVIDER, request.provider)
                put(K.REPLACED_EXPIRED_AD, request.replacedExpiredAd.toString())
            }
        }

        /**
         * Request fields, then outcome, then the error, so error and waterfall keys win on any
         * clash.
         */
        class Fail(private val request: CacheRequest, private val error: AdError) : Event("ads:cache-fail") {
            override fun MutableMap<String, String>.params() {
                putRequest(request)
                putOutcome(request)
                putError(error)
            }
        }

        /**
         * A miss has no request behind it, so only the common params are sent.
         */
        class Miss(private val common: AdsCommonParams) : Event("ads:cache-miss") {
            override fun MutableMap<String, String>.params() = putAll(common.dictionary)
        }

        /**
         * The skipped count is sent under the cache retry count key after the error.
         */
        class Skip(private val common: AdsCommonParams, private val error: AdError, private val skippedCount: Int) : Event("ads:cache-skip") {
            override fun MutableMap<String, String>.params() {
                putAll(common.dictionary)
                putError(error)
                put(K.CACHE_RETRY_COUNT, skippedCount.toString())
            }
        }

        /**
         * No fill for a placement, with the reason value sent under the failure reason key.
         */
        class NoFill(
            private val common: AdsCommonParams,
            private val placement: String,
            private val adType: AdType,
            private val reason: NoFillReason,
        ) : Event("ads:no-fill") {
            override fun MutableMap<String, String>.params() {
                putAll(common.dictionary)
                put(K.PLACEMENT, placement)
                put(K.PLACEMENT_AD_TYPE, adType.stringValue)
                put(K.FAILURE_REASON, reason.value)
            }
        }
    }

    /**
     * Events across the life of a full-screen ad view, from opportunity to close.
     */
    object View {
        /**
         * The plain opportunity params, with awaitingNextAdImpression false.
         */
        class Opportunity(private val opportunity: AdOpportunityParams) : Event("ads:view-opportunity") {
            override fun MutableMap<String, String>.params() = putOpportunity(opportunity)
        }

        /** Which strategy decided the show and why (the selector's and the adjusted strategies' reports). */
        class OpportunityDecision(private val opportunity: AdOpportunityParams) : Event("ads:view-opportunity-decision") {
            /**
             * The opportunity first, then the decision summary and the two adjusted strategy
             * reports in that order, so a later report replaces an earlier one on a shared key.
             */
            override fun MutableMap<String, String>.params() {
                putOpportunity(opportunity)
                opportunity.decisionSummary?.let { putAll(it.analyticsParams()) }
                opportunity.bannerAdjusted?.let { putAll(it.analyticsParams()) }
                opportunity.durationAdjusted?.let { putAll(it.analyticsParams()) }
                putOpt("banner_adjusted_state", opportunity.bannerAdjustedState)
                putOpt("duration_adjusted_state", opportunity.durationAdjustedState)
            }
        }

        /**
         * Sends the same keys as Opportunity under the success name.
         */
        class OpportunitySuccess(private val opportunity: AdOpportunityParams) : Event("ads:view-opportunity-success") {
            override fun MutableMap<String, String>.params() = putOpportunity(opportunity)
        }

        /**
         * Sets awaitingNextAdImpression to true, the only event that does; the error is written
         * after it.
         */
        class OpportunityFail(private val error: AdError, private val opportunity: AdOpportunityParams) : Event("ads:view-opportunity-fail") {
            override fun MutableMap<String, String>.params() {
                putOpportunity(opportunity, awaitingNextAdImpression = true)
                putError(error)
            }
        }

        /**
         * An attempt carries view params and, when the attempt failed, the error.
         */
        class Attempt(private val view: AdsViewParams, private val error: AdError?) : Event("ads:view-attempt") {
            override fun MutableMap<String, String>.params() {
                putAll(view.dictionary)
                error?.let { putError(it) }
            }
        }

        /**
         * The start of an ad view, scored with the three multipliers.
         */
        class Start(private val opportunity: AdOpportunityParams, private val info: WildAdInfo, private val multipliers: AdScoreMultipliers) :
            Event("ads:view-start") {
            /**
             * The opportunity, then the ad, then view params built with that ad; the last group
             * replaces putAd's matching keys such as provider, ad unit, type and revenue, so the
             * opportunity's view of the ad wins.
             */
            override fun MutableMap<String, String>.params() {
                putOpportunity(opportunity)
                putAd(info)
                putAll(opportunity.getAdsViewParams(info).dictionary)
                put(K.ECPM, info.ecpm.toString())
                put(K.CREATIVE_MULTIPLIER, multipliers.creative.toString())
                put(K.ADNET_MULTIPLIER, multipliers.adNet.toString())
                // The multipliers are written as passed in; nothing here checks that ecpm is the
                // product of the other two.
                put(K.ECPM_MULTIPLIER, multipliers.ecpm.toString())
            }
        }

        /** A start that is not reported as an impression (why: [reason]), under its own name. */
        class StartDropped(private val start: IAnalyticsEvent, private val reason: String) : Event("ads:view-start-dropped") {
            /**
             * Copies the wrapped event's parameters, rebuilt by this call, and adds the reason;
             * the wrapped event's name is not sent.
             */
            override fun MutableMap<String, String>.params() {
                putAll(start.getParameters())
                put(K.FAILURE_REASON, reason)
            }
        }

        /**
         * Shares the view-display name with BannerDisplay but carries opportunity params and time
         * since view start.
         */
        class Display(private val opportunity: AdOpportunityParams, private val info: WildAdInfo, private val multipliers: AdScoreMultipliers) :
            Event("ads:view-display") {
            override fun MutableMap<String, String>.params() {
                putOpportunity(opportunity)
                putAll(opportunity.getAdsViewParams(info).dictionary)
                // Read from the opportunity each time parameters are built, not when the event is
                // constructed.
                put(K.MILLISECONDS_SINCE_VIEW_START, opportunity.millisecondsSinceViewStart().toString())
                put(K.ECPM_MULTIPLIER, multipliers.ecpm.toString())
            }
        }

        /**
         * A click adds the raw ad network value to the view params.
         */
        class Click(private val view: AdsViewParams, private val info: WildAdInfo) : Event("ads:view-click") {
            override fun MutableMap<String, String>.params() {
                putAll(view.dictionary)
                put(K.AD_NETWORK, info.adNetwork.rawValue)
            }
        }

        /**
         * Reward and Close send the same keys and differ only by name; the elapsed time is
         * measured by the caller.
         */
        class Reward(
            private val view: AdsViewParams,
            private val sinceViewStartMs: Long,
            private val info: WildAdInfo,
            private val forceClose: ForceCloseSummary?,
            private val creativeClose: CreativeBlockCause?,
        ) : Event("ads:view-reward") {
            override fun MutableMap<String, String>.params() {
                putAll(view.dictionary)
                put(K.MILLISECONDS_SINCE_VIEW_START, sinceViewStartMs.toString())
                put(K.AD_NETWORK, info.adNetwork.rawValue)
                // Force-close and creative-close fields follow the rules of putCloseSummary and
                // are left out when null.
                putCloseSummary(forceClose, creativeClose)
            }
        }

        /**
         * Close carries the view params, elapsed time, ad network and close summary, in the same
         * order as Reward.
         */
        class Close(
            private val view: AdsViewParams,
            private val sinceViewStartMs: Long,
            private val info: WildAdInfo,
            private val forceClose: ForceCloseSummary?,
            private val creativeClose: CreativeBlockCause?,
        ) : Event("ads:view-close") {
            override fun MutableMap<String, String>.params() {
                putAll(view.dictionary)
                put(K.MILLISECONDS_SINCE_VIEW_START, sinceViewStartMs.toString())
                put(K.AD_NETWORK, info.adNetwork.rawValue)
                putCloseSummary(forceClose, creativeClose)
            }
        }

        /**
         * A failed view: view params, then the error, so error keys win on a clash.
         */
        class Fail(private val view: AdsViewParams, private val error: AdError) : Event("ads:view-fail") {
            override fun MutableMap<String, String>.params() {
                putAll(view.dictionary)
                putError(error)
            }
        }

        /**
         * Logged under the same view-start name as View.Start but built from banner opportunity
         * and ad info; the banner view count is required.
         */
        class BannerStart(
            private val opportunity: BannerViewOpportunity,
            private val info: WildAdInfo,
            private val bidCeiling: Long?,
            private val bannerImpressionCount: Int,
        ) : Event("ads:view-start") {
            override fun MutableMap<String, String>.params() {
                putBanner(opportunity)
                putAd(info)
                // The bid ceiling argument is written after putAd, so it replaces the ad's own
                // ceiling when non-null and leaves it alone when null.
                putOpt(K.BID_CEILING, bidCeiling)
                put(K.SESSION_BANNER_VIEWS, bannerImpressionCount.toString())
            }
        }

        /**
         * Same name as View.Display; sends the banner and ad params only.
         */
        class BannerDisplay(private val opportunity: BannerViewOpportunity, private val info: WildAdInfo) : Event("ads:view-display") {
            override fun MutableMap<String, String>.params() {
                putBanner(opportunity)
                putAd(info)
            }
        }

        /** A view that an earlier run started and never closed, and what most likely ended it. */
        class Interrupt(
            private val viewParams: Map<String, String>,
            private val previousRuntimeId: String,
            private val cause: ViewInterruptCause,
            private val signal: ViewInterruptSignal,
            private val onScreenMs: Long?,
        ) : Event("ads:view-interrupt") {
            /**
             * The earlier run's view params go first, so the runtime id, cause and signal replace
             * any matching saved keys.
             */
            override fun MutableMap<String, String>.params() {
                putAll(viewParams)
                put(K.PREVIOUS_RUNTIME_ID, previousRuntimeId)
                put(K.INTERRUPT_CAUSE, cause.stringValue)
                put(K.INTERRUPT_SIGNAL, signal.stringValue)
                // On-screen time goes under the since-view-start key and is left out when unknown.
                putOpt(K.MILLISECONDS_SINCE_VIEW_START, onScreenMs)
            }
        }
    }

    /**
     * Events about the underlay shown behind an ad.
     */
    object AdUnderlay {
        /**
         * Sends only the opportunity params.
         */
        class Skipped(private val opportunity: AdOpportunityParams) : Event("ads:ad-underlay-skipped") {
            override fun MutableMap<String, String>.params() = putOpportunity(opportunity)
        }
    }

    /**
     * Events about banner opportunities, their loads and auto-refresh.
     */
    object Banner {
        /**
         * Start and stop of a banner opportunity send the same keys; each call reads the current
         * elapsed time.
         */
        class ViewOpportunityStart(private val opportunity: BannerViewOpportunity) : Event("ads:banner-view-opportunity-start") {
            override fun MutableMap<String, String>.params() = putBanner(opportunity)
        }

        class ViewOpportunityStop(private val opportunity: BannerViewOpportunity) : Event("ads:banner-view-opportunity-stop") {
            override fun MutableMap<String, String>.params() = putBanner(opportunity)
        }

        /**
         * A failed banner opportunity; error keys are written after the banner keys.
         */
        class ViewOpportunityFail(private val opportunity: BannerViewOpportunity, private val error: AdError) :
            Event("ads:banner-view-opportunity-fail") {
            override fun MutableMap<String, String>.params() {
                putBanner(opportunity)
                putError(error)
            }
        }

        /**
         * A loaded banner: banner, ad, APS bid, bid params and then ceiling params, each able to
         * replace earlier keys.
         */
        class CacheSuccess(
            private val opportunity: BannerViewOpportunity,
            private val info: WildAdInfo,
            private val apsBid: ApsBidOutcome?,
            private val bidParams: Map<String, String>,
            private val bidCeiling: BidCeilingParams?,
        ) : Event("ads:banner-cache-success") {
            override fun MutableMap<String, String>.params() {
                putBanner(opportunity)
                putAd(info)
                apsBid?.let { putAll(it.analyticsParams()) }
                putAll(bidParams)
                bidCeiling?.let { putAll(it.analyticsParams()) }
            }
        }

        /**
         * A failed banner load; the single bid ceiling key is written before the ceiling params,
         * which may replace it.
         */
        class CacheFail(
            private val opportunity: BannerViewOpportunity,
            private val error: AdError,
            private val apsBid: ApsBidOutcome?,
            private val bidCeiling: Double?,
            private val bidCeilingParams: BidCeilingParams?,
        ) : Event("ads:banner-cache-fail") {
            override fun MutableMap<String, String>.params() {
                putBanner(opportunity)
                putError(error)
                apsBid?.let { putAll(it.analyticsParams()) }
                putOpt(K.BID_CEILING, bidCeiling)
                bidCeilingParams?.let { putAll(it.analyticsParams()) }
            }
        }

        /**
         * Pausing and starting auto-refresh send only the banner params, read at send time.
         */
        class PauseAutoRefresh(private val opportunity: BannerViewOpportunity) : Event("ads:banner-pause-auto-refresh") {
            override fun MutableMap<String, String>.params() = putBanner(opportunity)
        }

        class StartAutoRefresh(private val opportunity: BannerViewOpportunity) : Event("ads:banner-start-auto-refresh") {
            override fun MutableMap<String, String>.params() = putBanner(opportunity)
        }
    }

    /**
     * Events about rewarded-button views, each keyed by placement and opportunity id.
     */
    object RewardedButtonView {
        /**
         * The opportunity id is sent as the UUID's standard string form.
         */
        class Start(private val placement: String, private val id: UUID) : Event("ads:rewarded-button-view-start") {
            override fun MutableMap<String, String>.params() {
                put(K.PLACEMENT, placement)
                put(K.OPPORTUNITY_ID, id.toString())
            }
        }

        /**
         * Same keys as Start under the opportunity name.
         */
        class Opportunity(private val placement: String, private val id: UUID) : Event("ads:rewarded-button-view-opportunity") {
            override fun MutableMap<String, String>.params() {
                put(K.PLACEMENT, placement)
                put(K.OPPORTUNITY_ID, id.toString())
            }
        }

        /**
         * Adds the error after the placement and id, so waterfall keys could replace them.
         */
        class Fail(private val placement: String, private val id: UUID, private val error: AdError) : Event("ads:rewarded-button-view-fail") {
            override fun MutableMap<String, String>.params() {
                put(K.PLACEMENT, placement)
                put(K.OPPORTUNITY_ID, id.toString())
                putError(error)
            }
        }
    }

    /**
     * Events about impressions the game reports itself.
     */
    object CustomImpression {
        /** An impression that the game reports itself (an ad the SDK did not mediate). */
        class Start(private val impression: CustomAdImpression) : Event("ads:custom-impression") {
            /**
             * Revenue is optional and left out when null; the other fields are written as given.
             */
            override fun MutableMap<String, String>.params() {
                put(K.PROVIDER, impression.source)
                put(K.TYPE, impression.adType)
                put(K.PLACEMENT, impression.placement)
                put(K.AD_UNIT, impression.providerPlacementId)
                put(K.IS_RTB, impression.isRtb.toString())
                putOpt(K.REVENUE, impression.revenue)
                put(K.CURRENCY, impression.currency)
                // The game's own params go last and can replace any of the keys above.
                putAll(impression.params)
            }
        }
    }

    /**
     * Events about the user's consent.
     */
    object UserConsent {
        /**
         * Sends the consent value and whether it differs from before, both as "true" or "false".
         */
        class Update(private val granted: Boolean, private val changed: Boolean) : Event("ads:user-consent-update") {
            override fun MutableMap<String, String>.params() {
                put(K.USER_CONSENT, granted.toString())
                put(K.CONSENT_CHANGED, changed.toString())
            }
        }
    }
}
