/*
 * Runs the SDK startup sequence in a fixed order: refresh compliance state, log startup details,
 * run device and health setup, optionally enable strict mode, run consent, then start. The
 * coroutineScope around DeviceAndHealthSetup suspends until the launch step it spawns completes.
 * As a result, consent and start begin only after launchInitialization returns. The result
 * callbacks are handed unchanged to Initializer.start.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.di.DependencyContainer
import com.drabenex.xmediator.core.domain.initialization.utils.initialization
import com.drabenex.xmediator.core.domain.strictmode.enableStrictMode
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.coroutineScope

internal class InitializationCoroutine(
    private val initializer: Initializer,
    private val activity: Activity,
    private val settings: InitSettings,
    private val onResult: (InitResult) -> Unit,
    private val onMediationResult: (MediationResult) -> Unit,
    private val appKey: String
) {
    suspend fun run() {
        // Runs before logging and setup, so every later step sees the refreshed compliance state.
        initializer.refreshComplianceState()

        XMediatorLogger.info(Category.initialization) { describeStartup(appKey, settings) }
        XMediatorLogger.debug(Category.initialization) { describeAppState(initializer) }

        coroutineScope {
            DeviceAndHealthSetup(activity, initializer).run(this)
        }

        // Checked on each run; when the toggle is off, strict mode is left as it was.
        if (XMediatorToggles.detectStrictModeViolationsEnabled) enableStrictMode()

        // Runs the CMP consent flow when it is enabled in the consent information
        initializer.runConsent(activity, settings)

        initializer.start(activity, settings, onResult, onMediationResult)
    }

    private companion object {

        /**
         * Example: appKey "k" yields "Running XMediator 1.104.1 | AppKey: k | AppVersion:
         * <appVersion> | Client version: <clientVersion>".
         */
        fun describeStartup(appKey: String, settings: InitSettings) = buildString {
            append("Running ")
            append("XMediator 1.104.1")
            append(" | AppKey: $appKey")
            append(" | AppVersion: ${DependencyContainer.appVersion.value}")
            append(" | Client version: ${settings.clientVersion}")
        }

        /**
         * Yields "App is in background" when isBackground returns true, otherwise "App is in
         * foreground".
         */
        fun describeAppState(initializer: Initializer) = "App is in " +
            if (initializer.isBackground()) "background" else "foreground"
    }
}
