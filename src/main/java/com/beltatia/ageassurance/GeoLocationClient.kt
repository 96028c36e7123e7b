/*
 * Each fetch GETs /v1/geolocation with no query, and only an answer that parses replaces what
 * getCachedGeoLocation returns.
 */
package com.beltatia.ageassurance

/** Asks the geo server where the player is, and keeps the last answer. */
class GeoLocationClient(private val environment: PlatformEnvironment) : IGeoLocationClient {
    @Volatile
    private var cachedGeoLocation: GeoLocationResponse? = null

    override suspend fun fetchGeoLocation(): GeoLocationResponse {
        val geoLocation = try {
            GeoLocationResponse.fromJson(AgeAssuranceServer.getJson(environment, "/v1/geolocation", emptyMap()))
        } catch (e: Exception) {
            // Network, HTTP and JSON failures all surface as GeoLocationException, which leaves
            // the earlier cached answer for callers to fall back on.
            throw GeoLocationException("Failed to fetch the geolocation: ${e.message}", e)
        }
        cachedGeoLocation = geoLocation
        return geoLocation
    }

    override fun getCachedGeoLocation(): GeoLocationResponse? = cachedGeoLocation
}
