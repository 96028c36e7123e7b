package adsmanager.core.mediation.appharbr

/** Config for AppHarbr bootstrap. */
public data class AppHarbrInitSettings(
    val apiKey: String,
    val debug: Boolean,
    val debugBlockDomains: List<String>,
    val muteAds: Boolean = false,
) {
    /** Leaves [apiKey] out of the text. */
    override fun toString(): String =
        "AppHarbrInitSettings(debug=$debug, debugBlockDomains=$debugBlockDomains, muteAds=$muteAds)"
}
