/*
 * Wires A/B test handling into analytics and remote config. At construction it loads the saved
 * test state into one SharedState object and passes that same object to an analytics header
 * modifier, a remote-config callback and a remote-config listener. Because all three hold the same
 * instance, a flag set through setUpdatesAllowed or a state change made by one of them is seen by
 * the others and by getTests.
 */
package com.eldatec.libs.remoteconfig.abtest

import android.content.Context

import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener
import com.eldatec.libs.analytics.AnalyticsManager
import com.google.gson.Gson
import com.eldatec.libs.remoteconfig.RemoteConfig

class ABTestManager(context: Context,
                    analyticsManager: AnalyticsManager,
                    remoteConfig: RemoteConfig,
                    listener: ABTestListener) {

    data class SharedState(var testState: ABTestState,
                           var areUpdatesAllowed: Boolean = true,
                           var isRetryModeEnabled: Boolean = false)

    companion object {
        const val SHARED_PREFS_NAME = "com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener"
        @JvmField
        val GSON = Gson()

        @JvmStatic
        fun init(context: Context): ABTestManagerBuilder {
            return ABTestManagerBuilder(context)
        }
    }

    private val managerSharedState: SharedState

    init {
        managerSharedState = SharedState(ABTestState.load(context))
        val analyticsHeaderModifier = ABTestAnalyticsHeaderModifier(managerSharedState)

        val remoteConfigUpdateCallback = ABTestUpdateCallback(context, managerSharedState)

        val remoteConfigUpdateListener = ABTestUpdateListener(context, analyticsManager, listener, remoteConfig, managerSharedState)

        analyticsManager.addHeaderModifier(analyticsHeaderModifier)

        remoteConfig.defineDefaultValue<ABTestConfig>("TFGABTests", ABTestConfig())
        remoteConfig.registerCallback(remoteConfigUpdateCallback)
        remoteConfig.registerListener(remoteConfigUpdateListener)
    }

    /**
     * Returns a copy, so changes to the returned list do not touch joinedTests in the shared
     * state.
     */
    fun getTests(): Collection<ABTest> = ArrayList(managerSharedState.testState.joinedTests)

    fun setUpdatesAllowed(value: Boolean) {
        managerSharedState.areUpdatesAllowed = value
    }
}
