package com.beltatia.ageassurance

import android.content.Context

/**
 * Age assurance for one client: asks Google Play for the player's age signals where the configuration says they apply,
 * and keeps the answer for the getters.
 */
interface IAgeAssuranceManager {
    fun setPlayerId(playerId: String)

    /** Null until a request has resolved. */
    fun getVerificationStatus(): AgeVerificationStatus?

    fun getResolutionStatus(): ResolutionStatus

    fun getAgeLower(): Int?

    fun getAgeUpper(): Int?

    fun isChild(): Boolean

    fun openSettings(context: Context)

    /**
     * onSuccess gets the lower and upper age (null when unknown) and the verification status; onFailure gets the error
     * and whether retrying can help.
     */
    fun requestAgeSignals(
        context: Context,
        onSuccess: (Int?, Int?, AgeVerificationStatus) -> Unit,
        onFailure: (AgeSignalsError, Boolean) -> Unit
    )
}
