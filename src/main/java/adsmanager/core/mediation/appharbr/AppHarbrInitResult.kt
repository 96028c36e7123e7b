/*
 * Result of one appharbr initialization: success, or failure with a reason.
 */
package adsmanager.core.mediation.appharbr

internal sealed interface AppHarbrInitResult {
    object Success : AppHarbrInitResult
    data class Failure(val reason: String) : AppHarbrInitResult
}
