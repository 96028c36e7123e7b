/*
 * Contract for a config source: cached read, suspending refresh and an enabled check.
 */
package com.drabenex.xmediator.core.domain.initialization

internal interface InitializationDataSource {
    fun getCachedConfig(): Any?

    suspend fun refreshConfig(params: Map<*, *>): Any?

    fun isEnabled(): Boolean
}
