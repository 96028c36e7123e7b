package com.beltatia.ageassurance

import org.json.JSONObject

/** Where the geo server places the player: a country code and, where known, a region code such as "US-TX". */
data class GeoLocationResponse(
    val countryCode: String,
    val regionCode: String?
) {
    companion object {
        fun fromJson(json: JSONObject) =
            GeoLocationResponse(json.getString("countryCode"), if (json.isNull("regionCode")) null else json.optString("regionCode").ifEmpty { null })
    }
}
