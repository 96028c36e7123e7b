package com.eldatec.libs.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.runBlocking

/**
 * Broadcast receiver that handles notification events dispatched by the system.
 *
 */
internal class NotificationBroadcastReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        // The block yields false only for an unknown action. Both handled actions return from
        // onReceive, so they skip the logging below.
        val isValidIntent = NotificationInfo.fromIntent(intent, context)?.let { notificationInfo ->
            when (intent.action)
            {
                DISPLAY_ACTION -> display(context, notificationInfo, intent)
                DISMISS_ACTION -> dismiss(context, notificationInfo)
                else -> return@let false
            }
            return
        }
        // A non-null result here means the info was parsed but the action is unknown. A null
        // result means the info could not be read.
        if (isValidIntent != null)
            Logger.warn(this, "Unknown action: %s", intent.action)
        else
            Logger.warn(this, "Null Notification info")
    }

    /**
     * Handles the dismissal of a notification.
     *
     * Runs a blocking coroutine that adds a pending dismiss event to the state and persists it.
     *
     * @param context the context used to access the persistence.
     * @param info the information about the notification that was dismissed.
     */
    private fun dismiss(context: Context, info: NotificationInfo)
    {
        runBlocking {
            Logger.log(
                this,
                "Notification dismissed: %s", info
            )

            // Persist the state, adding a pending event.
            val state = NotificationStatePersistence.load(context)
                .addPendingEvent(NotificationEvent.forDismissEvent(info))
            NotificationStatePersistence.save(context, state)
        }
    }

    /**
     * Handles the display of a notification.
     *
     * Validates the notification, removes it from the scheduled notifications, adds a pending
     * display event and persists the state. If the notification is valid, enqueues the work
     * necessary to display it.
     *
     * @param context the context used to enqueue the work.
     * @param info the information about the notification that will be displayed.
     * @param broadcastIntent the received intent carrying the notification information.
     */
    private fun display(context: Context, info: NotificationInfo, broadcastIntent: Intent)
    {
        runBlocking {
            Logger.log(
                this,
                "Notification displayed: %s", info
            )

            // Load the state and validate that it is OK to display this notification.
            val state = NotificationStatePersistence.load(context)
            // Validation uses the state as loaded, before this notification's schedule is removed.
            val isValid = validateNotification(state, context, info)

            // Remove the scheduled notification and add a pending event, and persist the state again.
            state.removeSchedule(info).addPendingEvent(
                NotificationEvent.forDisplayEvent(info))
            // The schedule is removed and the display event recorded even when validation fails,
            // so an invalid notification is not kept scheduled.
            NotificationStatePersistence.save(context, state)

            // Enqueue the work to display the notification.
            if (isValid)
                NotificationDisplayService.enqueueWork(context, Intent(context,
                    NotificationDisplayService::class.java).apply {
                    // The service receives the original JSON string from the broadcast, not a new
                    // serialization of the parsed info.
                    putExtra("com.eldatec.libs.notifications.extra.notification_info",
                        broadcastIntent.getStringExtra("com.eldatec.libs.notifications.extra.notification_info"))
                })
        }
    }

    /**
     * Validates the notification being displayed.
     *
     * There are two steps of validation performed. First, the app version is tested with the
     * notification version. Second, the provided resources are tested to verify that, if set, the
     * resource ids are valid and of type 'drawable'.
     *
     * @param state the state loaded from persistence.
     * @param context the context used to retrieve the resources object.
     * @param notificationInfo the information about the notification being validated.
     *
     * @return true if the resource identifiers and the version are valid, false otherwise.
     */
    private fun validateNotification(
        state: NotificationState,
        context: Context,
        notificationInfo: NotificationInfo
    ): Boolean
    {
        val appVersionIdentifier = state.appVersionIdentifier
        // The version check applies only when a stored app version exists and is non-empty. A
        // notification whose appVersion differs, including null, is rejected.
        if (appVersionIdentifier != null && !appVersionIdentifier.appVersion.isNullOrEmpty() &&
            appVersionIdentifier.appVersion != notificationInfo.appVersion)
        {
            // App version doesn't match notification version, invalid
            return false
        }
        val resources = context.resources
        // && short-circuits, so the small icon is not checked once a custom property fails.
        return validateCustomNotification(resources, notificationInfo.customNotification) &&
                validateBasicNotification(resources, notificationInfo)
    }

    /**
     * Validates the basic notification resources.
     *
     * The basic notification object represented by the [NotificationInfo] object is mandatory. This
     * validation verifies the small icon property to make sure that it always points to a valid
     * drawable resource.
     *
     * @param resources the resources object used to perform queries.
     * @param notificationInfo the info object to be validated.
     *
     * @return true if the small icon is valid, false otherwise.
     */
    @Suppress("SameParameterValue")
    private fun validateBasicNotification(
        resources: Resources,
        notificationInfo: NotificationInfo
    ): Boolean
    {
        return try
        {
            // An unknown id, such as 0, makes getResourceTypeName throw
            // Resources.NotFoundException. That is caught below and treated as invalid.
            val typeName = resources.getResourceTypeName(notificationInfo.smallIcon)
            DRAWABLE_CONSTANT == typeName
        }
        catch (e: Exception)
        {
            Logger.warn(this, e.message)
            false
        }
    }

    /**
     * Validates the custom notification resources.
     *
     * A notification can have several resources assigned to it. These are defined in the
     * [CustomNotification] object. This object might be null, and contains a list of properties.
     * This method inspects all properties and verifies that image view resources are valid and of
     * type 'drawable', which is the only view resource we accept currently.
     *
     * @param resources the resources object used to perform queries.
     * @param customNotification the customNotification object to be validated.
     *
     * @return true if the custom notification is null or valid, false otherwise.
     */
    @Suppress("SameParameterValue")
    private fun validateCustomNotification(
        resources: Resources,
        customNotification: CustomNotification?
    ): Boolean
    {
        customNotification
            ?: return true
        var isValid = true
        // The loop does not stop at the first invalid property, so every bad resource is logged.
        for (property in customNotification.properties)
        {
            if (property.type == PropertyType.IMAGE_VIEW_RESOURCE)
            {
                val isValidProperty = try
                {
                    // The id is expected as a Double. Any other type fails the cast and marks the
                    // property invalid.
                    val resourceId = (property.data as Double).toInt()
                    // This throws Resources.NotFoundException for an id that does not exist.
                    resources.getResourceName(resourceId)
                    val typeName = resources.getResourceTypeName(resourceId)
                    DRAWABLE_CONSTANT == typeName
                }
                catch (e: Exception)
                {
                    Logger.warn(this, e.message)
                    false
                }
                isValid = isValid && isValidProperty
            }
        }
        return isValid
    }

    companion object
    {
        /**
         * Constant for the display action.
         */
        internal const val DISPLAY_ACTION =
            "com.eldatec.libs.notifications.action.DISPLAY"

        /**
         * Constant for the dismiss action.
         */
        internal const val DISMISS_ACTION =
            "com.eldatec.libs.notifications.action.DISMISS"

        /**
         * Constant for the open action.
         */
        internal const val OPEN_ACTION =
            "com.eldatec.libs.notifications.action.OPEN"

        /**
         * Resource type name of drawable resources.
         */
        internal const val DRAWABLE_CONSTANT = "drawable"
    }
}
