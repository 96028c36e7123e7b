/*
 * Runs FCM push registration in two stages. requestRegistration checks the retrieved state and
 * configuration, fetches the Firebase token, and enqueues a network-constrained FcmWorker job
 * tagged for whichever stage is still missing. registerOnGoogle saves the state and then enqueues
 * the TFG stage. registerOnTfg sends the token through NotificationApi and records the time on
 * success, blocking its calling thread until the request ends. A companion field keeps the most
 * recently created controller.
 */
package com.eldatec.libs.notifications

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Handles the FCM registration process on both TFG and Google servers.
 */
class FcmController @JvmOverloads constructor(
        context: Context,
        private val stateManager: NotificationStateRetriever,
        private var notificationApiService: NotificationApi?,
        private var notificationEventSender: NotificationEventSender? = null) {

    /**
     * Only the application context is kept, so a controller held in the companion's static field
     * keeps no shorter-lived context alive.
     */
    private val context: Context = context.applicationContext
    /**
     * Delay in milliseconds before re-enqueuing the TFG job after WorkManager rejects it: 1000 at
     * first, then 2000 and 4000, and so on. The value is shared by every retry made through this
     * controller.
     */
    private var retryBackoff: Long = 1000L

    private fun requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google")
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        // The input data carries only a tag under the key GCM:workTag, and the Google and TFG
        // requests differ only in its value; the job waits until a network is connected.
        var act = OneTimeWorkRequest.Builder(FcmWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder().putString("GCM:workTag", "GCM:registerOnGoogle").build())
                .build()
        WorkManager.getInstance(context).enqueue(act)
    }

    private fun requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on TFG")
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        var act = OneTimeWorkRequest.Builder(FcmWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder().putString("GCM:workTag", "GCM:registerOnTfg").build())
                .build()
        try {
            // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
            // initialised, which is the case caught below.
            WorkManager.getInstance(context).enqueue(act)
        } catch (iex: IllegalStateException) {
            Logger.log(this, "Failed to schedule TFG registration", iex)
            // Retry later, doubling the delay on every failure
            CoroutineScope(Dispatchers.Default).launch {
                // The wait runs on Dispatchers.Default, so the caller returns at once and the
                // retry happens off its thread.
                delay(retryBackoff)
                retryBackoff *= 2
                requestRegistrationOnTfg()
            }
        }
    }

    /**
     * Saves the current state and schedules the registration on the TFG server.
     */
    fun registerOnGoogle(): Boolean {
        Logger.log(this, "Registering on Google")
        stateManager.getState {
            NotificationStatePersistence.save(context, it)
        }
        Logger.log(this, "Successfully registered on GCM server")
        // Scheduling the TFG job here chains the second stage after the first one.
        requestRegistrationOnTfg()
        // Always reports success; this stage only saves state and schedules the next job.
        return true
    }

    /**
     * Registers the FCM token on the TFG server.
     */
    fun registerOnTfg(): Boolean {
        Logger.log(this, "Registering on TFG")

        // The synchronous getter is used because the Boolean result has to be known before this
        // method returns.
        val state = stateManager.getStateSync()
        val config = state?.config

        if (state == null || config == null) {
            Logger.warn(this, "Configuration not available")
            return false
        }

        // Register on the TFG server
        val registered: Boolean = runBlocking(Dispatchers.IO) {
            // runBlocking on Dispatchers.IO moves the call off the caller's dispatcher but still
            // blocks the caller until it ends. A null service gives false. gcmToken, userId and
            // gcmAppName must be non-null, or !! throws NullPointerException out of this method.
            val service = this@FcmController.notificationApiService
            service?.registerToken(state.gcmToken!!, state.userId!!,
                    state.optOuts, config.gcmAppName!!, context)
                    ?: false
        }
        // When an event sender is present, it is told the outcome for both success and failure.
        notificationEventSender?.sendTokenEvent(registered)
        if (registered) {
            Logger.log(this, "Successfully registered on TFG server")
            // The registration time is set before saving, so it becomes part of the persisted
            // state.
            state.setRegisteredOnTfg(System.currentTimeMillis())
            NotificationStatePersistence.save(context, state!!)
        } else {
            Logger.warn(this, "Couldn't register on TFG server")
        }

        return registered
    }

    fun requestRegistration() {
        // The registration can only start once the state has been retrieved.
        stateManager.getState {
            val config = it.config
            val gcmAvailability = GoogleApiAvailability.getInstance()
            // The checks run in order, and only the first failing one is logged. For example, a
            // state without config never reaches the Play Services check, and an already
            // registered state requests no token.
            when {
                config == null -> Logger.warn(this,
                        "Cannot activate push messages: Configuration not available")
                gcmAvailability.isGooglePlayServicesAvailable(
                        context) != ConnectionResult.SUCCESS -> Logger.warn(this, "Cannot " +
                        "activate push messages: Google Play Services unavailable")
                TextUtils.isEmpty(config.gcmProjectNumber) -> Logger.warn(this, "Cannot " +
                        "activate push messages: no project number specified")
                TextUtils.isEmpty(it.userId) -> Logger.warn(this, "Cannot " +
                        "activate push messages: no user ID specified")
                TextUtils.isEmpty(config.gcmAppName) -> Logger.warn(this, "Cannot " +
                        "activate push messages: no app name specified")
                it.isRegistered -> Logger.warn(this, "No need to register")
                else -> {
                    // Firebase is initialized before requesting the token
                    FirebaseApp.initializeApp(context.applicationContext)
                    // The listener runs asynchronously. A failed token task is ignored, so nothing
                    // is scheduled until a later call.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // If Google is not done yet, only the Google job is scheduled, because
                            // its completion enqueues the TFG job. If both stages are marked
                            // registered, nothing is scheduled.
                            task.result?.let { token -> it.gcmToken = token }
                            when {
                                !it.isRegisteredOnGoogle -> requestRegistrationOnGoogle()
                                !it.isRegisteredOnTfg -> requestRegistrationOnTfg()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Holds the controller from the latest createInstance call, and stays null until the first
         * one.
         */
        var instance: FcmController? = null

        /**
         * Each call builds a new controller and replaces the shared instance.
         */
        fun createInstance(context: Context, stateRetriever: NotificationStateRetriever,
                           apiService: NotificationApi?,
                           notificationEventSender: NotificationEventSender?): FcmController {
            val controller = FcmController(context, stateRetriever, apiService,
                    notificationEventSender)
            instance = controller
            return controller
        }
    }

}
