/*
 * Serializable privacy settings; doNotSell defaults to null when omitted, distinct from explicit
 * false.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyConfig(
    val doNotSell: Boolean? = null
)
