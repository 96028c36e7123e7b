/*
 * Serializable bid floor settings that map segment names to lists of floor values, with a segment
 * key and a start-index flag.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CorridorsBidFloorConfig(
    val corridors: Map<String, List<Double>> =
        mapOf("test" to listOf(1.0, 0.5, 0.1)),
    val segment: String = "test",
    val optimizeStartIndex: Boolean = false,
) {
    companion object
}
