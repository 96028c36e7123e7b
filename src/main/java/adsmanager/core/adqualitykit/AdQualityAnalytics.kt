/*
 * Turns ad quality data into named analytics events and passes them to an optional handler. Most
 * fire methods start from baseParameters (placement id, ad type, provider and non-null metadata)
 * and then add their own keys. fireAutoRedirect builds its map from scratch. Every event goes
 * through fire, which logs the name and forwards it to the handler if there is one.
 * buildQualityParameters sits in the companion, so it can flatten an AdQualityInfo without an
 * instance.
 */
package adsmanager.core.adqualitykit

import adsmanager.core.adqualitykit.models.AdQualityInfo

class AdQualityAnalytics(
    private val handler: AdQualityAnalyticsHandler?
) {

    companion object {
        /**
         * Every key starts with prefix so the result can be merged into other maps; with prefix
         * "banner_" the joined ids go under "banner_app_store_ids".
         */
        fun buildQualityParameters(info: AdQualityInfo, prefix: String = ""): Map<String, Any> {
            val result = mutableMapOf<String, Any>()

            if (info.appStoreIds.isNotEmpty()) {
                result["${prefix}app_store_ids"] = info.appStoreIds.joinToString(",")
                // Index i follows the order of appStoreIds, and the source key is written only for
                // ids found in extractionSources.
                info.appStoreIds.forEachIndexed { index, id ->
                    result["${prefix}app_store_id_$index"] = id
                    info.extractionSources[id]?.let { source ->
                        result["${prefix}app_store_id_source_$index"] = source
                    }
                }
            }

            if (info.appStoreUrls.isNotEmpty()) {
                // Only the first five URLs are joined, however many were collected.
                result["${prefix}app_store_urls"] = info.appStoreUrls.take(5).joinToString(",")
            }

            // Keys use the position in the map's iteration order, and the map keys themselves are
            // not sent.
            info.externalNavigationCounts.values.forEachIndexed { index, count ->
                result["${prefix}external_navigation_${index}_count"] = count.toInt()
            }

            if (info.overlayPresentationCounts.isNotEmpty()) {
                info.overlayPresentationCounts.values.forEachIndexed { index, count ->
                    result["${prefix}overlay_presentation_${index}_count"] = count.toInt()
                }
                result["${prefix}overlay_presentations_total"] = info.overlayPresentationCounts.values.sum().toInt()
            }

            // Both totals are always written, as 0 when the maps are empty; external counts 2 and
            // 3 plus an overlay count of 1 give 5 and 6.
            val externalTotal = info.externalNavigationCounts.values.sum().toInt()
            result["${prefix}external_navigations_total"] = externalTotal
            result["${prefix}store_interactions_total"] =
                externalTotal + info.overlayPresentationCounts.values.sum().toInt()

            info.advertiserDomain?.let { result["${prefix}advertiser_domain"] = it }
            info.advertiserLink?.let { result["${prefix}advertiser_link"] = it }
            info.duration?.let { result["${prefix}duration"] = it.toDouble() }

            return result
        }
    }

    private val logger = AdQualityLogger(AdQualityLogger.Component.ANALYTICS)

    private fun baseParameters(info: AdQualityInfo): MutableMap<String, Any> {
        val params = mutableMapOf<String, Any>(
            "provider_placement_id" to info.adUnitId,
            "type" to info.adType.stringValue,
            "provider" to info.networkName
        )
        // Metadata is applied after the fixed keys, so a metadata entry with the same name
        // replaces them; null values are skipped.
        info.metadata?.forEach { (key, value) ->
            if (value != null) {
                params[key] = value
            }
        }
        return params
    }

    // Fires the quality summary: the placement's base parameters, a timestamp in seconds and the
    // quality parameters.
    fun fireQualitySummary(info: AdQualityInfo) {
        val params = baseParameters(info)
        // The millisecond timestamp becomes seconds as a Double, e.g. 1500 gives 1.5; the quality
        // keys are added last and win on any name clash.
        params["timestamp"] = info.timestamp / 1000.0
        params.putAll(buildQualityParameters(info))
        fire("ads:quality", params)
    }

    // Fires a store navigation: the destination app-store id and the navigation type on top of
    // the placement's base parameters.
    fun fireStoreNavigation(appStoreId: String, navigationType: String, info: AdQualityInfo) {
        val params = baseParameters(info)
        params["app_store_id"] = appStoreId
        params["navigation_type"] = navigationType
        fire("ads:quality:store-navigation", params)
    }

    /**
     * Reports an id found in an ad, with where it was extracted from, on top of the base
     * parameters.
     */
    fun fireAdvertisedAppFound(appStoreId: String, extractionSource: String, info: AdQualityInfo) {
        val params = baseParameters(info)
        params["app_store_id"] = appStoreId
        params["extraction_source"] = extractionSource
        fire("ads:quality:advertised-app-found", params)
    }

    /**
     * Has no placement info of its own; empty lists and null id or url leave their keys out.
     */
    fun fireAutoRedirect(
        bannerPlacements: List<String>,
        bannerNetworks: List<String>,
        navigationType: String,
        appStoreId: String?,
        url: String?,
        blocked: Boolean
    ) {
        val params = mutableMapOf<String, Any>(
            "navigation_type" to navigationType,
            "blocked" to blocked
        )
        if (bannerPlacements.isNotEmpty()) {
            params["banner_placements"] = bannerPlacements.joinToString(",")
        }
        if (bannerNetworks.isNotEmpty()) {
            params["banner_networks"] = bannerNetworks.joinToString(",")
        }
        appStoreId?.let { params["app_store_id"] = it }
        url?.let { params["url"] = it }
        fire("ads:quality:auto-redirect", params)
    }

    /**
     * With a null handler the event is only logged.
     */
    private fun fire(name: String, parameters: Map<String, Any>) {
        logger.debug("event sent name=%s", name)
        handler?.onEvent(name, parameters)
    }
}
