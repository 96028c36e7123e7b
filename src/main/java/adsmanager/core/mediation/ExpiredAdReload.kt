package adsmanager.core.mediation

import adsmanager.core.api.AdError

/**
 * Result of reloading a cached ad that had expired.
 *
 * [actedOn] records whether this expiry was acted on.
 */
sealed interface ExpiredAdReload {

    /** The timed-out ad. */
    val expired: WildAdInfo

    /** Whether the expiry was acted on. */
    val actedOn: Boolean

    /** The reload returned a replacement. */
    data class Filled(
        override val expired: WildAdInfo,
        val reloaded: WildAdInfo,
        override val actedOn: Boolean,
    ) : ExpiredAdReload

    /** The reload failed with [error]. */
    data class Failed(
        override val expired: WildAdInfo,
        val error: AdError,
        override val actedOn: Boolean,
    ) : ExpiredAdReload
}
