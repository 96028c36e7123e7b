/*
 * Describes a blocked creative: reason ids, cause, whether to load a replacement ad, and optional
 * creative metadata.
 */
package adsmanager.core.mediation

data class CreativeIncident(
    val reasonIds: List<Int>,
    val shouldLoadNewAd: Boolean,
    val cause: CreativeBlockCause,
    val creativeId: String? = null,
    val appHarbrNetworkName: String? = null,
) {
    /**
     * Shared preset that asks for a new ad load.
     */
    companion object {
        /** Blocked incident with no reason ids or creative metadata. */
        val BLOCKED_BEFORE_SHOW = CreativeIncident(
            reasonIds = emptyList(),
            shouldLoadNewAd = true,
            cause = CreativeBlockCause.BLOCKED,
        )
    }
}
