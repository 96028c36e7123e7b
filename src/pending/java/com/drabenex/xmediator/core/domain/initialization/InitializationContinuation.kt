/*
 * Resumption frame for Initializer.refreshConfig. On resume it stores the outcome, sets the top
 * bit of state, and re-enters refreshConfig with a null argument and itself.
 */
package com.drabenex.xmediator.core.domain.initialization

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class InitializationContinuation(
    private val owner: Initializer,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        state = state or Int.MIN_VALUE
        return owner.refreshConfig(null, this)
    }
}
