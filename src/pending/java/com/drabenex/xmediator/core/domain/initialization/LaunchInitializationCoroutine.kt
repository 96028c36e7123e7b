/*
 * Thin suspending wrapper that forwards to Initializer.launchInitialization with the stored
 * activity. DeviceAndHealthSetup runs it inside a launched coroutine.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

internal class LaunchInitializationCoroutine(
    private val initializer: Initializer,
    private val activity: Activity
) {
    suspend fun invoke(scope: CoroutineScope) {
        initializer.launchInitialization(activity)
    }
}
