package com.beltatia.ageassurance

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Age assurance through Google Play's age signals. A request fetches the configuration and the player's location; where
 * the signals apply it asks Play for them, keeps the answer and reports it. While the player is a child or of unknown age
 * there, advertising-id reads are swapped for the zero id (AdIdSwapper). Events go to [analytics].
 */
class AgeAssuranceManager(
    private val clientId: String,
    private val environment: PlatformEnvironment,
    private val analytics: IAnalytics
) : IAgeAssuranceManager {
    private val TAG = "AgeAssuranceManager"

    private val ageSignalsManagerProvider: IAgeSignalsManagerProvider = DefaultAgeSignalsManagerProvider()
    private val configurationManager: IConfigurationManager = ConfigurationManager(clientId, environment)
    private val geoLocationClient: IGeoLocationClient = GeoLocationClient(environment)
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    @Volatile
    private var verificationStatus: AgeVerificationStatus? = null
    @Volatile
    private var resolutionStatus = ResolutionStatus.UNKNOWN
    @Volatile
    private var ageLower: Int? = null
    @Volatile
    private var ageUpper: Int? = null
    @Volatile
    private var child = false

    override fun setPlayerId(playerId: String) = configurationManager.setPlayerId(playerId)

    override fun getVerificationStatus(): AgeVerificationStatus? = verificationStatus

    override fun getResolutionStatus(): ResolutionStatus = resolutionStatus

    override fun getAgeLower(): Int? = ageLower

    override fun getAgeUpper(): Int? = ageUpper

    override fun isChild(): Boolean = child

    /** Opens the Play Store, where the player verifies an age or sets up supervision. */
    override fun openSettings(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(PLAY_STORE_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            sendEvent("age_assurance_settings_opened", emptyMap())
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No Play Store app to open", e)
        }
    }

    /** Callbacks run on a background thread. */
    override fun requestAgeSignals(
        context: Context,
        onSuccess: (Int?, Int?, AgeVerificationStatus) -> Unit,
        onFailure: (AgeSignalsError, Boolean) -> Unit
    ) {
        resolutionStatus = ResolutionStatus.PENDING
        sendEvent("age_assurance_requested", emptyMap())
        val ageSignalsManager = ageSignalsManagerProvider.create(context)
        coroutineScope.launch {
            // Without a fresh answer the cached one counts; with no configuration at all the signals are asked for.
            val config = try {
                configurationManager.fetchConfiguration()
            } catch (e: ConfigurationException) {
                Log.w(TAG, e.message, e)
                configurationManager.cachedConfig
            }
            val geoLocation = try {
                geoLocationClient.fetchGeoLocation()
            } catch (e: GeoLocationException) {
                Log.w(TAG, e.message, e)
                geoLocationClient.cachedGeoLocation
            }
            val region = geoLocation?.regionCode ?: geoLocation?.countryCode ?: "unknown"
            if (config != null && !config.appliesTo(geoLocation)) {
                // No age assurance here: nothing is asked of Play and advertising ids stay as they are.
                update(AgeVerificationStatus.UNKNOWN, null, null, false, swap = false)
                sendEvent("age_assurance_not_required", mapOf("region" to region))
                onSuccess(null, null, AgeVerificationStatus.UNKNOWN)
                return@launch
            }
            var resolved: (() -> Unit)? = null
            try {
                val result = Tasks.await(ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build()))
                val status = AgeVerificationStatus.fromInt(result.userStatus())
                val lower = result.ageLower()
                val upper = result.ageUpper()
                val isChild = upper != null && upper < (config?.childAgeLimit ?: DEFAULT_CHILD_AGE_LIMIT)
                update(status, lower, upper, isChild, swap = isChild || lower == null)
                sendEvent("age_assurance_resolved", mapOf("status" to status.name, "age_lower" to "${lower ?: -1}",
                    "age_upper" to "${upper ?: -1}", "child" to "$isChild", "region" to region))
                resolved = { onSuccess(lower, upper, status) }
            } catch (e: Exception) {
                val cause = e.cause as? AgeSignalsException ?: e as? AgeSignalsException
                val error = if (cause != null) AgeSignalsError.fromCode(cause.errorCode) else AgeSignalsError.INTERNAL_ERROR
                Log.e(TAG, "Age signals request failed: ${error.description}", e)
                // What an earlier request found stays; with nothing known the age counts as unknown.
                resolutionStatus = ResolutionStatus.FAILED
                AdIdSwapperKt.defaultAdIdSwapper.isIdentifierSwapEnabled = child || ageLower == null
                sendEvent("age_assurance_failed", mapOf("error" to error.name, "code" to "${error.code}",
                    "retryable" to "${error.isRetryable}", "region" to region))
                onFailure(error, error.isRetryable)
            }
            resolved?.invoke()
        }
    }

    private fun update(status: AgeVerificationStatus, lower: Int?, upper: Int?, isChild: Boolean, swap: Boolean) {
        verificationStatus = status
        ageLower = lower
        ageUpper = upper
        child = isChild
        resolutionStatus = ResolutionStatus.RESOLVED
        AdIdSwapperKt.defaultAdIdSwapper.isIdentifierSwapEnabled = swap
    }

    private fun sendEvent(name: String, params: Map<String, String>) {
        analytics.sendEvent(name, params + mapOf("client_id" to clientId, "environment" to environment.value))
    }

    private companion object {
        const val PLAY_STORE_PACKAGE = "com.android.vending"
        /** Used when no configuration gives one: a player below 18 counts as a child. */
        const val DEFAULT_CHILD_AGE_LIMIT = 18
    }
}
