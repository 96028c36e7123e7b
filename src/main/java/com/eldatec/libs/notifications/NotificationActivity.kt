package com.eldatec.libs.notifications

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.runBlocking

/**
 * The activity responsible for handling notifications when they are clicked by the user.
 *
 */
internal class NotificationActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // A null result means the intent carries no readable notification info, and no event is
        // recorded.
        val info = NotificationInfo.fromIntent(intent, this)
        if (info != null && intent.action != null)
        {
            // Only the open action records an event and starts a target; the task-root handling
            // below runs for every intent.
            if (intent.action == NotificationBroadcastReceiver.OPEN_ACTION)
            {
                open(this, info)
            }
        }

        // When this activity is the root of its task, start the app's launch activity and
        // forward the notification info to it.
        if (isTaskRoot)
        {
            // The notification info extra is copied as the raw string received, not re-serialized
            // from the parsed info.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            launchIntent?.let {
                it.putExtra("com.eldatec.libs.notifications.extra.notification_info", intent.getStringExtra(
                    "com.eldatec.libs.notifications.extra.notification_info"))
            }
            startActivity(launchIntent)
        }

        // Finish this activity.
        finish()
    }

    /**
     * Performs the open action.
     *
     * Runs a blocking coroutine that persists the open event and then starts the target activity
     * with the flags [Intent.FLAG_ACTIVITY_CLEAR_TOP] and [Intent.FLAG_ACTIVITY_NEW_TASK].
     *
     * @param context the context used to start the target activity.
     * @param info the notification information for this event.
     */
    private fun open(context: Context, info: NotificationInfo)
    {
        // This blocks the main thread until the state is loaded. The save is launched on the IO
        // dispatcher and is not waited for.
        runBlocking {
            Logger.log(this, "Notification opened: %s",
                info)
            val state = NotificationStatePersistence.load(context)
                .addPendingEvent(NotificationEvent.forOpenEvent(info))
            NotificationStatePersistence.save(context, state)

            // If the target is the main activity, this activity is used as the target.
            val target = if (info.isTargetMain) NotificationActivity::class.java.name
                        else info.targetActivity
            if (TextUtils.isEmpty(target))
                // TextUtils.isEmpty is also true for null, so a missing target activity name ends
                // here.
                run { Logger.warn(this, "No target defined"); return@runBlocking }
            val targetActivityIntent = try {
                // An unknown class name throws ClassNotFoundException, which is logged, and
                // nothing is started.
                Intent(context, Class.forName(target))
            } catch (ex: Exception) {
                Logger.warn(this,
                    "Unable to find target activity: $target", ex)
                return@runBlocking
            }
            // Clear the activities on top of the target and open it in a new task.
            targetActivityIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setPackage(context.packageName)
                    .putExtra("com.eldatec.libs.notifications.extra.notification_info",
                            info.toJson(context))
            try
            {
                // The package was set to this app, so only an activity of this app can be
                // resolved.
                context.startActivity(targetActivityIntent)
            }
            catch (e: Exception)
            {
                Logger.warn(this, "No suitable activity to open", e)
            }
        }
    }
}
