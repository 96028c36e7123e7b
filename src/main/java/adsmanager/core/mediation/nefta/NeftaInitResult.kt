/*
 * Models a Nefta init attempt as exactly one of two outcomes: success carrying a nuid, or failure
 * with reason.
 */
package adsmanager.core.mediation.nefta

/**
 * Result of a Nefta init attempt. [Ready] carries the nuid.
 *
 * @param detail human-readable context for the failure.
 */
sealed interface NeftaInitResult {
    data class Ready(val nuid: String) : NeftaInitResult
    data class Failed(val reason: NeftaInitFailure, val detail: String) : NeftaInitResult
}
