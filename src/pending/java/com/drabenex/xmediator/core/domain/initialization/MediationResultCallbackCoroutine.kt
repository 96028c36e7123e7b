/*
 * Delivers the initializer's stored mediation result to a callback, reading the state at invoke
 * time rather than at construction.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.api.entities.MediationResult
import kotlinx.coroutines.CoroutineScope

internal class MediationResultCallbackCoroutine(
    private val initializer: Initializer,
    private val callback: (MediationResult) -> Unit
) {
    suspend fun invoke(scope: CoroutineScope) {
        val state = initializer.state
        // If no result is present yet, the callback is skipped, and this call does not wait for
        // one.
        state.mediationResult?.let { invokeCallback(callback, it) }
    }

    private companion object {
        fun invokeCallback(callback: (MediationResult) -> Unit, result: MediationResult) = callback.invoke(result)
    }
}
