/*
 * Keeps a registry of Interstitial wrappers keyed by random UUID strings, so Unity code can refer
 * to each instance by id. create returns the new id. The other calls look the id up and do nothing
 * for an unknown id, while isReady returns false for one.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object InterstitialProxy {

    /**
     * Each create call gets a fresh wrapper from this factory.
     */
    private var createInterstitial: () -> Interstitial = { Interstitial() }
    private val interstitials: MutableMap<String, Interstitial> = mutableMapOf()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityInterstitialListener
    ): String {
        val instanceId = UUID.randomUUID().toString()

        val interstitial = createInterstitial()
        interstitial.create(activity, placementId, test, verbose, listener)
        // The wrapper is stored right after create posts its work, so the id can be returned
        // before the core ad exists.
        interstitials[instanceId] = interstitial

        return instanceId
    }

    @JvmStatic
    fun isReady(instanceId: String) = interstitials[instanceId]?.isReady() ?: false

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        interstitials[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        interstitials[instanceId]?.show(activity)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity, adSpace: String) {
        interstitials[instanceId]?.show(activity, adSpace)
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // Removing the entry first makes the id unknown to later calls, and only a wrapper that
        // was found is destroyed.
        interstitials.remove(instanceId)?.destroy()
    }
}
