/*
 * Keeps one entry per ad type and placement, built up by apply from debug events and read back by
 * lines. A view-start event replaces the entry for its slot and adopts any app ids held early for
 * the same creative. Quality events either attach an advertiser to a banner or drop a non-banner
 * entry. Advertised-app events append app ids to the matching entry, or hold them in a bounded
 * buffer until the view-start arrives. An event changes an existing entry only when it carries the
 * same creative id.
 */
package adsmanager.core.debug

import java.util.LinkedHashMap

/**
 * Tracks the ads currently on screen, keyed by ad type and placement, together
 * with the advertised app ids or the advertiser reported by the `ads:*` debug
 * events, and renders them as text lines.
 */
class DebugAdQualityTag {

    /** An on-screen ad: the ad type, placement and network, the creative id, the
     * app ids found in the creative, and the advertiser (link or domain) reported
     * by the last matching `ads:quality` event. */
    data class Ad(
        val adType: String,
        val placement: String,
        val network: String,
        val creativeId: String,
        val appIds: List<String> = emptyList(),
        val advertiser: String? = null,
    ) {
        val isBanner: Boolean get() = adType == "banner"
    }

    // Insertion-ordered.
    private val ads: MutableMap<String, Ad> = LinkedHashMap()

    // App ids reported before the matching view-start event, keyed by
    // "<adType>|<placement>|<creativeId>"; oldest entries are dropped first.
    private val earlyCredits = LinkedHashMap<String, MutableList<String>>()

    fun apply(event: String, payload: Map<String, String>) {
        val ad = payload["placement_ad_type"].orEmpty()
        // The key combines type and placement only, so a new view-start for the same slot
        // overwrites the earlier ad; missing values become empty strings, e.g. "banner|" when
        // placement is absent.
        val key = "$ad|${payload["placement"].orEmpty()}"
        val creativeId = payload["creative_id"].orEmpty()
        when (event) {
            "ads:view-start" -> {
                // Removing the held ids consumes them once, so a later view-start of the same
                // creative starts without them.
                val early = earlyCredits.remove("$key|$creativeId").orEmpty()
                ads[key] =
                    Ad(
                        adType = payload["placement_ad_type"].orEmpty(),
                        placement = payload["placement"].orEmpty(),
                        network =
                            payload["max_network_name"]
                                ?: payload["provider"].orEmpty(),
                        creativeId = creativeId,
                        appIds = early.distinct(),
                    )
            }

            "ads:quality" -> {
                // An event for an empty slot, or for a slot now showing a different creative, is
                // ignored, so a late event cannot alter the newer ad.
                val ad = ads[key]?.takeIf { it.creativeId == creativeId } ?: return
                if (ad.isBanner) {
                    val advertiser =
                        listOf(
                            payload["advertiser_link"],
                            payload["advertiser_domain"],
                        ).firstOrNull { !it.isNullOrEmpty() }
                    // The link wins over the domain; when both are null or empty the advertiser
                    // becomes null, clearing any earlier value.
                    ads[key] = ad.copy(advertiser = advertiser)
                } else {
                    // For non-banner ads the quality event ends tracking, so the slot no longer
                    // appears in lines.
                    ads.remove(key)
                }
            }

            "ads:quality:advertised-app-found" -> {
                val appId = payload["app_store_id"] ?: return
                val ad = ads[key]
                // When the slot is empty or shows another creative, the id is held under the full
                // slot-and-creative key until that creative's view-start.
                if (ad == null || ad.creativeId != creativeId) {
                    holdEarly("$key|$creativeId", appId)
                } else if (appId !in ad.appIds) {
                    ads[key] = ad.copy(appIds = ad.appIds + appId)
                }
            }
        }
    }

    private fun adTypeLabel(adType: String): String =
        when (adType) {
            "banner" -> "Banner"
            "interstitial" -> "Interstitial"
            "rewardedVideo" -> "Rewarded"
            else -> adType
        }

    private fun holdEarly(
        k: String,
        id: String,
    ) {
        val list = earlyCredits.getOrPut(k) { mutableListOf() }
        if (id !in list) list.add(id)
        // Evicts by insertion order; re-adding to an existing key keeps its place, so when a 21st
        // distinct creative arrives the first-held one is dropped.
        while (earlyCredits.size > MAX_EARLY_CREATIVES) earlyCredits.remove(earlyCredits.keys.first())
    }

    /**
     * Non-banner ads first, then banners; placement ascending within each group.
     * Each ad gets a caption `Type · network` followed by its advertised apps, or by
     * its advertiser, or by `no app yet`.
     */
    fun lines(): List<String> {
        // false sorts before true, which puts non-banners ahead of banners.
        val sorted = ads.values.sortedWith(compareBy({ it.isBanner }, { it.placement }))
        if (sorted.isEmpty()) return listOf("No ad on screen")
        return sorted.flatMap { ad ->
            val caption = "${adTypeLabel(ad.adType)} · ${ad.network}"
            if (ad.appIds.isNotEmpty()) {
                listOf(caption) + ad.appIds.map { "  $it" }
            } else {
                listOf(caption, "  ${ad.advertiser ?: "no app yet"}")
            }
        }
    }

    private companion object {
        const val MAX_EARLY_CREATIVES = 20
    }
}
