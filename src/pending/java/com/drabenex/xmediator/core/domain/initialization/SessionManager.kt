/*
 * Tracks a client session id and renews it when the app returns to the foreground after enough
 * time in the background. On construction it subscribes to app visibility states on a
 * default-dispatcher scope. Each state goes to AppVisibilityObserver, which either stamps
 * backgroundSince or calls checkSessionTimeout. A renewal replaces sessionId, logs the change and
 * calls onComplete on every registered listener.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.core.SystemTimeProvider
import com.drabenex.xmediator.core.domain.initialization.utils.initialization
import com.drabenex.xmediator.core.infrastructure.providers.XMUUIDGenerator
import com.drabenex.xmediator.core.utils.ICoreDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID

internal class SessionManager(
    dispatchers: ICoreDispatchers
) {
    private val uuidGenerator = XMUUIDGenerator()

    val timeProvider = SystemTimeProvider()
    /**
     * Null until the first non-foreground state arrives. It is not cleared on return to the
     * foreground, so each check measures from the latest backgrounding.
     */
    var backgroundSince: Duration? = null
    private val sessionListeners = mutableSetOf<InitListener2>()
    /**
     * Defaults to 30 minutes. The comparison below is inclusive, so a gap of exactly this length
     * already starts a new session.
     */
    private var sessionTimeout = 1800.seconds
    private var sessionId: String = UUID.randomUUID().toString()

    init {
        val appVisibilityState = AppVisibilityState()
        // The scope is created here and not stored, so collection lasts until the flow ends or
        // throws.
        val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
        appVisibilityState.states
            .onEach { AppVisibilityObserver(this).observe(it) }
            .launchIn(scope)
    }

    fun checkSessionTimeout() {
        if (XMediatorToggles.clientSessionResetDisabled) return
        // Returns early if the app was never backgrounded. Example: backgroundSince 1,000 ms and
        // now 1,801,000 ms give 30 minutes, which meets the default timeout.
        val backgroundedFor = backgroundSince?.let { timeProvider.now().milliseconds - it } ?: return
        if (backgroundedFor >= sessionTimeout) {
            // The first id comes from UUID.randomUUID; renewals come from uuidGenerator.
            sessionId = uuidGenerator.generate()
            XMediatorLogger.info(Category.initialization) {
                describeNewSession(this, backgroundedFor)
            }
            // Runs on the coroutine that delivered the visibility state, on dispatchers.default.
            sessionListeners.forEach { it.onComplete() }
        }
    }

    private companion object {
        fun describeNewSession(manager: SessionManager, backgroundedFor: Duration) =
            "New session ${manager.sessionId} after spending $backgroundedFor in background. " +
                "Inactive time is ${manager.sessionTimeout} "
    }
}
