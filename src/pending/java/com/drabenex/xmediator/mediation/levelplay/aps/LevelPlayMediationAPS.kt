/*
 * Holds at most one APS response per slot id until a LevelPlay load for that slot consumes it. The
 * public setters wrap the response in a JSON object keyed by the ad unit's name and store it,
 * replacing any earlier entry. setLevelPlayAPSNetworkDataFor then removes the entry and passes it
 * to IronSource.setNetworkData under "APS", so each stored response is sent at most once.
 */
package com.drabenex.xmediator.mediation.levelplay.aps

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.ironsource.mediationsdk.IronSource

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

object LevelPlayMediationAPS {

    /**
     * ConcurrentHashMap lets setters and loads read and write entries from different threads
     * without extra locking.
     */
    private val responses = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun setBannerResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, IronSource.AD_UNIT.BANNER to response)
    }

    @JvmStatic
    fun setInterstitialResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, IronSource.AD_UNIT.INTERSTITIAL to response)
    }

    @JvmStatic
    fun setRewardedResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, IronSource.AD_UNIT.REWARDED_VIDEO to response)
    }

    private fun setResponse(slotId: String, response: Pair<IronSource.AD_UNIT, JSONObject>) {
        // The log only states whether an entry already existed; the new value overwrites it either
        // way.
        XMediatorLogger.info(Category.levelPlay) { "APS ${if (responses[slotId] == null) "adding" else "replacing"} response for slotId $slotId" }
        val apsParams = JSONObject()
        apsParams.put(response.first.toString(), response.second)
        responses[slotId] = apsParams
    }

    /**
     * A null slot id returns null without touching the map, and remove reads and deletes the entry
     * in one step.
     */
    private fun popResponseFor(slotId: String?): JSONObject? =
        slotId?.let { responses.remove(it) }

    internal fun setLevelPlayAPSNetworkDataFor(slotId: String?) {
        popResponseFor(slotId)?.let {
            XMediatorLogger.info(Category.levelPlay) { "APS setting params for slotId $slotId" }
            // Nothing is sent when no response is stored for the slot.
            IronSource.setNetworkData("APS", it)
        }
    }

}
