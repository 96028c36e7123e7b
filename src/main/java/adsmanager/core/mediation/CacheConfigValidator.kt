/*
 * Works out the cache configuration a mediation will actually use and reports invalid values
 * through both the log and the analytics reporter. resolve is the only public entry point. It
 * first reports bad memory-limit values, which are never changed here. It then checks the load
 * knobs only when the mediation does not fan out its loads. Every report goes through
 * reportInvalidKnob, so the log line and the analytics event always carry the same fields.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.FreeMemoryLimitStep
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MemoryLimitsConfig
import adsmanager.core.configuration.TotalMemoryLimitStep
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.LoadBehavior
import adsmanager.core.utils.WildLogger

/**
 * Resolves the effective [CacheConfig] for a mediation, reporting invalid fields and,
 * unless the mediation fans out its loads, replacing invalid load knobs with defaults.
 */
object CacheConfigValidator {

    /**
     * Checks each knob on its own and replaces only the bad field, keeping the rest of the config
     * through copy. For example, maxParallelLoads = -3 is reported and replaced.
     * serialInitialLoadCount = -1 passes, but -2 is reported and replaced.
     */
    private fun coerceLoadKnobs(
        config: CacheConfig,
        id: MediationId,
        reporter: IAnalyticsReporter,
    ): CacheConfig {
        var out = config
        if (out.maxParallelLoads < 0) {
            reportInvalidKnob(
                id = id, reporter = reporter,
                knobName = "cacheConfig.maxParallelLoads",
                value = out.maxParallelLoads.toString(),
                reasonCode = "must_be_non_negative",
            )
            // The replacement value comes from a freshly built no-argument CacheConfig, so it
            // follows whatever that class declares as its default.
            out = out.copy(maxParallelLoads = CacheConfig().maxParallelLoads)
        }
        if (out.serialInitialLoadCount < -1) {
            reportInvalidKnob(
                id = id, reporter = reporter,
                knobName = "cacheConfig.serialInitialLoadCount",
                value = out.serialInitialLoadCount.toString(),
                reasonCode = "must_be_at_least_minus_one",
            )
            out = out.copy(serialInitialLoadCount = CacheConfig().serialInitialLoadCount)
        }
        return out
    }

    /**
     * Writes an ERROR log line and sends a configInvalid event with the same mediation string,
     * field, value and reason code. The action text only appears in the log line.
     */
    private fun reportInvalidKnob(
        id: MediationId,
        reporter: IAnalyticsReporter,
        knobName: String,
        value: String,
        reasonCode: String,
        action: String = "clamping to a safe value",
    ) {
        val mediation = id.toString()
        val humanMessage = "[Config] invalid config; $action mediation=$mediation field=$knobName value=$value reason=$reasonCode"
        WildLogger.log(humanMessage, LogLevel.ERROR)
        reporter.configInvalid(mediation, knobName, value, reasonCode)
    }

    /**
     * Uses the reason code below_minimum and changes the logged action to say the default is used.
     */
    private fun reportBelowMinimum(
        id: MediationId,
        reporter: IAnalyticsReporter,
        fieldName: String,
        value: Long,
    ) {
        reportInvalidKnob(
            id = id,
            reporter = reporter,
            knobName = fieldName,
            value = value.toString(),
            reasonCode = "below_minimum",
            action = "using the default",
        )
    }

    private fun reportInvalidMemoryLimits(
        config: CacheConfig,
        id: MediationId,
        reporter: IAnalyticsReporter,
    ) {
        val limits = config.memoryLimits
        // Only recheckIntervalMs is checked against the 1000 ms floor: 999 is reported, while 1000
        // passes.
        if (limits.recheckIntervalMs < 1_000) {
            reportBelowMinimum(
                id = id,
                reporter = reporter,
                fieldName = "cacheConfig.memoryLimits.recheckIntervalMs",
                value = limits.recheckIntervalMs,
            )
        }
        // Collects the maxCachedAds of every step in each of the four step lists. Each value below
        // 1 gets its own report, so the interstitial total steps [0, -2, 3] produce two reports.
        mapOf(
            "total.interstitial" to limits.total.interstitial.map { it.maxCachedAds },
            "total.rewarded" to limits.total.rewarded.map { it.maxCachedAds },
            "free.interstitial" to limits.free.interstitial.map { it.maxCachedAds },
            "free.rewarded" to limits.free.rewarded.map { it.maxCachedAds },
        ).forEach { (fieldName, values) ->
            values.filter { it < 1 }.forEach { invalidValue ->
                reportInvalidKnob(
                    id = id,
                    reporter = reporter,
                    knobName = "cacheConfig.memoryLimits.$fieldName.maxCachedAds",
                    value = invalidValue.toString(),
                    reasonCode = "below_minimum",
                    action = "counting it as 1",
                )
            }
        }
    }

    /**
     * The memory-limit check runs before the fan-out branch, so those values are reported no
     * matter which load behavior the mediation has.
     */
    fun resolve(
            config: WildAdsConfig,
            capabilities: MediationLoadCapabilities,
            id: MediationId,
            reporter: IAnalyticsReporter,
    ): CacheConfig {
        val effective = config.effectiveCacheConfig()
        reportInvalidMemoryLimits(effective, id, reporter)
        // Fan-out mediations get the effective config unchanged, so their negative load knobs are
        // neither reported nor replaced.
        if (capabilities.loadBehavior == LoadBehavior.FAN_OUT) {
            return effective
        }
        return coerceLoadKnobs(effective, id, reporter)
    }
}
