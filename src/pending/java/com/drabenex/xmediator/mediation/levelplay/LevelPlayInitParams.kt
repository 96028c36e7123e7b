/*
 * Parses the untyped adapter parameter map into LevelPlayInitParams. It fails with
 * InvalidConfiguration only when "app_key" is missing and gives every other field a default. Flags
 * are read from the string form of their values, so only a case-insensitive "true" counts as set.
 * Fields fed by "_disabled" keys are inverted, so they default to true.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

internal data class LevelPlayInitParams(
    val appKey: String,
    val userId: String?,

    val enableIntegrationTestSuite: Boolean,
    val autoReloadFullscreenDisabled: Boolean,
    val automaticRewardedDisabled: Boolean,
    val enableDebugLogs: Boolean,
    val useNewRewardedAPI: Boolean,
    val trackNetworkState: Boolean,
    val consent: Consent,

    val priceFloor: Double?,

    val adaptersCanBeDisabled: Boolean,
    val adaptersDisabled: Set<String>?,
) {

    companion object {

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayInitParams> {
            // Any non-null value is converted to a string, so a number stored under "app_key" is
            // accepted as its text.
            val appKey = params["app_key"]?.toString()
                ?: return error(AdapterLoadError.InvalidConfiguration)
            val userId: String? = params["adapter_user_id"]?.toString()
            // A value that doesn't parse as a number, such as "abc", leaves the floor null instead
            // of failing.
            val priceFloor = params["_pf"]?.toString()?.toDoubleOrNull()

            // Only the key's presence matters, so even the value "false" turns on per-adapter
            // disabling.
            val adaptersCanBeDisabled =
                params.containsKey("adapter_levelplay_adapters_can_be_disabled")

            // For example, "adapter_levelplay_new_rewarded_api_disabled" set to "true" gives
            // useNewRewardedAPI false, while a missing key or the value "yes" gives true.
            return success(
                LevelPlayInitParams(
                    appKey = appKey,
                    userId = userId,
                    enableIntegrationTestSuite = params["adapter_levelplay_test_suite"]?.toString()?.toBoolean() ?: false,
                    autoReloadFullscreenDisabled = params["adapter_levelplay_reload_fullscreen_disabled"]?.toString()?.toBoolean() ?: false,
                    automaticRewardedDisabled = params["adapter_levelplay_auto_rewarded_disabled"]?.toString()?.toBoolean() ?: false,
                    enableDebugLogs = params["adapter_irs_debug_logs"]?.toString()?.toBoolean() ?: false,
                    useNewRewardedAPI = params["adapter_levelplay_new_rewarded_api_disabled"]?.toString()?.toBoolean()?.not() ?: true,
                    trackNetworkState = params["adapter_levelplay_track_network_state_disabled"]?.toString()?.toBoolean()?.not() ?: true,
                    consent = Consent.createFrom(params),

                    priceFloor = priceFloor,

                    adaptersCanBeDisabled = adaptersCanBeDisabled,
                    adaptersDisabled = adaptersDisabled(params, adaptersCanBeDisabled),
                )
            )
        }

        // Collects adapter names from "adapter_levelplay_<name>_disabled" keys, skipping names with underscores
        private fun adaptersDisabled(
            params: Map<String, Any?>,
            adaptersCanBeDisabled: Boolean
        ): Set<String>? {
            // Without the opt-in key the field stays null rather than becoming an empty set.
            if (!adaptersCanBeDisabled) return null

            // Values are never read, so a key "adapter_levelplay_xyz_disabled" yields "xyz"
            // whatever its value. "adapter_levelplay_test_suite" yields "test_suite", which is
            // dropped because of its underscore.
            return params.filterKeys { it.startsWith("adapter_levelplay_") }
                .mapKeys { it.key.removePrefix("adapter_levelplay_").removeSuffix("_disabled") }
                .keys
                .filterNot { it.contains("_") }
                .toSet()
        }
    }
}
