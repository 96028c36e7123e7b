package com.beltatia.ageassurance

import org.json.JSONObject

/**
 * The client's age assurance configuration from the config server: whether age signals are asked for, the places (country
 * or region codes, such as "US" or "US-TX") where they apply, and the age from which a player no longer counts as a child.
 */
data class AgeAssuranceConfig(
    val enabled: Boolean,
    val regions: List<String>,
    val childAgeLimit: Int
) {
    /** An unknown location counts as one where the signals apply. */
    fun appliesTo(geoLocation: GeoLocationResponse?): Boolean =
        enabled && (geoLocation == null || geoLocation.countryCode in regions || geoLocation.regionCode in regions)

    companion object {
        fun fromJson(json: JSONObject): AgeAssuranceConfig {
            val regions = json.getJSONArray("regions")
            return AgeAssuranceConfig(
                json.getBoolean("enabled"),
                List(regions.length()) { regions.getString(it) },
                json.getInt("childAgeLimit")
            )
        }
    }
}
