/*
 * Loads the persisted notification state on an IO coroutine as soon as the retriever is built.
 * getState waits for that load to finish, while getStateSync returns whatever has been stored so
 * far.
 */
package com.eldatec.libs.notifications

import android.content.Context

import com.eldatec.libs.core.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class NotificationStateRetriever(context: Context) {
    private var state: NotificationState? = null
    /**
     * This starts at construction, before any getter can run.
     */
    private val stateLoadJob: Job = CoroutineScope(Dispatchers.IO).launch {
        state = NotificationStatePersistence.load(context)
        Logger.log(this@NotificationStateRetriever, "state loaded")
    }

    // Blocks until the state has been loaded, then hands it to the action if present
    fun getState(action: (NotificationState) -> Unit) = runBlocking {
        stateLoadJob.join()
        // If state is still null after the load, the action is not run.
        state?.let(action)
    }

    fun getStateSync() = state
}
