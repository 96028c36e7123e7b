package com.beltatia.platform.services.remoteconfig.abtest

import android.content.Context
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.RemoteConfig
import com.google.gson.Gson

/**
 * The entry point for AB Testing.
 *
 * Instance creation is handled via the usage of the [init] method.
 *
 * @param context Used to load the AB test state.
 */
class ABTestManager (
    context: Context,
    analyticsManager: IAnalyticsManager,
    remoteConfig: RemoteConfig,
    abTestListener: ABTestListener
) {

    companion object {
        const val SHARED_PREFS_NAME = "com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener"

        @JvmField
        val GSON: Gson = Gson()

        /**
         * Creates an [ABTestManagerBuilder] for the given [context].
         */
        @JvmStatic
        fun init(context: Context): ABTestManagerBuilder {
            return ABTestManagerBuilder(context)
        }
    }

    /**
     * The shared state in which [testState] is held, along with the "are updates allowed" and
     * retry mode flags.
     */
    data class SharedState(
        var testState: ABTestState,
        var areUpdatesAllowed: Boolean = true,
        var isRetryModeEnabled: Boolean = false,

    )
    /**
     * This one state object is handed to the header modifier, update callback and update listener
     * in init, so they all see the same test state and flags. The state is loaded from storage
     * once, when the manager is built.
     */
    private val managerSharedState: SharedState = SharedState(ABTestState.load(context))

    /**
     * The collection of AB tests this is currently joined.
     */
    val tests: Collection<ABTest> get() {
        /**
         * Returns a copy, so later changes to the joined tests don't show up in it, and changing
         * it doesn't touch the held state.
         */
        return ArrayList(managerSharedState.testState.joinedTests)
    }

    /**
     * Sets whether AB test updates are allowed.
     *
     * @param isUpdateAllowed Whether AB Test updates are now allowed. This should be true by default.
     */
    fun setUpdatesAllowed(isUpdateAllowed: Boolean) {
        // This only changes the flag in the shared state that the update callback and listener
        // were given.
        managerSharedState.areUpdatesAllowed = isUpdateAllowed
    }

    init {
        val analyticsHeaderModifier = ABTestAnalyticsHeaderModifier(managerSharedState)
        val updateCallback = ABTestUpdateCallback(context, managerSharedState)
        val updateListener = ABTestUpdateListener(context,analyticsManager,abTestListener,remoteConfig, managerSharedState)

        analyticsManager.apply {
            addHeaderModifier(analyticsHeaderModifier)
        }
        remoteConfig.apply {
            // Default values are defined under these keys before the callback and listener are
            // registered.
            defineDefaultValue("TFGABTests", ABTestConfig())
            defineDefaultValue("SegXPTracking", SegXPTracking())
            registerCallback(updateCallback)
            registerListener(updateListener)
        }
    }

}
