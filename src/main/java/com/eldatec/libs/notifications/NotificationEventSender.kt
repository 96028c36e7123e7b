package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger

/**
 * The notification event sender, used to send events to the analytics module.
 *
 */
class NotificationEventSender
{
    private val context: Context
    private val analyticsManager: AnalyticsManager

    /**
     * Standard constructor.
     *
     * @param analyticsManager the analytics manager used to send the events.
     * @param context the context used to perform several operations.
     */
    internal constructor(analyticsManager: AnalyticsManager, context: Context)
    {
        this.analyticsManager = analyticsManager
        this.context = context
    }

    /**
     * Processes all the pending events.
     *
     * Goes through all the notification pending events in the state and dispatches them to the
     * analytics manager. While at it, it adds an additional property to the event, containing the
     * last access date.
     *
     * At the end of this operation, the state is cleared from all pending events and persisted again.
     *
     * @param state the state which contains the pending events.
     */
    @Synchronized
    fun processPendingEvents(state: NotificationState)
    {
        // Returning early avoids rewriting the state file when nothing is pending.
        if (state.pendingEvents.isEmpty())
            return
        Logger.log(this, "Flushing pending notification events")
        for (notificationEvent in state.pendingEvents)
        {
            val properties = notificationEvent.params
            // The analytics parameters are added after the event params and override equal keys.
            notificationEvent.analyticsEvent?.let { properties.putAll(it.parameters) }
            // This is set last, so it replaces any "LastSessionTime" already in the event or
            // analytics parameters.
            properties["LastSessionTime"] =
                AnalyticsInfoRetriever.getLastAccessDate(context)
            analyticsManager.sendEvent(
                notificationEvent.name,
                properties
            )
        }
        // Events are cleared only after all were sent. If sendEvent throws, no pending event is
        // cleared or saved.
        state.clearPendingEvents()
        NotificationStatePersistence.save(context, state)
    }

    /**
     * Publishes the permission status for notifications.
     *
     * Obtains the app's notifications permission, using the
     * [NotificationUtils.areNotificationsEnabled] method, and emits a [NotificationEvent] with it
     * if it changed since the last stored status. The current status is then stored and persisted.
     *
     * @param state the state, loaded from persistence.
     */
    @Synchronized
    fun publishToggleStatus(state: NotificationState)
    {
        val enabled = NotificationUtils.areNotificationsEnabled(context)
        // An event is sent only when the status differs from the stored one, so repeated calls
        // with no change send nothing.
        if (state.lastToggleStatus != enabled)
        {
            val notificationEvent = NotificationEvent.forPermissionStatusEvent(enabled)
            analyticsManager.sendEvent(
                notificationEvent.name,
                notificationEvent.analyticsEvent!!.parameters
            )
        }
        // The status is stored and saved even when it did not change.
        state.lastToggleStatus = enabled
        NotificationStatePersistence.save(context, state)
    }

    /**
     * Sends the status of the notification token.
     *
     * @param tokenStatus true if the token was sent, false if sending it failed.
     */
    fun sendTokenEvent(tokenStatus: Boolean)
    {
        if (tokenStatus)
            analyticsManager.sendEvent("NotificationTokenSent")
        else
            analyticsManager.sendEvent("NotificationTokenFailed")
    }
}
