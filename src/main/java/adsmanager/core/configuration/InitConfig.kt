/*
 * Serializable init settings; configTimeoutMs is null when the input omits it.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class InitConfig(
    val configTimeoutMs: Long? = null
)
