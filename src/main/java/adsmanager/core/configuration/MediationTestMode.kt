/*
 * Produces a test-mode copy of an ads configuration, setting the flag on every nested network
 * config that is present, and merges discovered test device ids into an existing list.
 */
package adsmanager.core.configuration

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

/**
 * Switches the configured mediation networks into test mode.
 */
object MediationTestMode {
    private const val UNUSABLE_ADVERTISING_ID =
        "00000000-0000-0000-0000-000000000000"

    fun apply(config: WildAdsConfig, enabled: Boolean): WildAdsConfig {
        // When disabled, the same instance is returned unchanged and nothing is logged.
        if (!enabled) return config

        WildLogger.log(
            "[Config] mediation test mode enabled test_ads_only=true revenue=none",
            LogLevel.WARNING,
        )

        return config.copy(
            mediationTestMode = true,
            x3mConfig = config.x3mConfig?.copy(
                testMode = true,
            ),
            apsConfig = config.apsConfig?.copy(
                testMode = true,
            ),
            levelPlayConfig = config.levelPlayConfig?.copy(testMode = true),
        )
    }

    /**
     * Existing ids keep their order and any duplicates; discovered ids are appended once each,
     * only if non-blank, not the excluded constant and not already present, e.g. [a] plus [b, a,
     * b] gives [a, b].
     */
    fun mergeTestDeviceIds(existing: List<String>, discovered: List<String>): List<String> =
        existing + discovered
            .filter { it.isNotBlank() && it != UNUSABLE_ADVERTISING_ID && it !in existing }
            .distinct()
}
