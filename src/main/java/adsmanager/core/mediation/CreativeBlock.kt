/*
 * Pairs a block stage with its incident; adInfo defaults to null.
 */
package adsmanager.core.mediation

data class CreativeBlock(
    val stage: CreativeBlockStage,
    val incident: CreativeIncident,
    val adInfo: WildAdInfo? = null,
)
