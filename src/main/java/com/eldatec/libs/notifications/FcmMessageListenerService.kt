/*
 * Receives FCM messages and token updates for the notification library. For each message it loads
 * the persisted state and builds a NotificationInfo from the data payload. An optional customizer
 * may then adjust it before it is prepared for display. The info is sent as JSON in a DISPLAY
 * broadcast to NotificationBroadcastReceiver. New tokens are written into the persisted state on a
 * background coroutine.
 */
package com.eldatec.libs.notifications

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.eldatec.libs.core.Logger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * This is the class that receives the FCM messages.
 */
class FcmMessageListenerService : FirebaseMessagingService() {

    /**
     * A fresh random UUID per call gives each remote notification its own code.
     */
    internal fun generatePushNotificationCode(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Shows a notification built from the message data, unless remote notifications are
     * disabled in the configuration.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // runBlocking keeps the handler from returning until all the work, including the
        // broadcast, is done.
        runBlocking {
            val data = message.data
            // Any exception drops the message, and the failure is logged.
            try {
                Logger.log(this, "FCM message received; from=%s, data=%s",
                        message.from, data)
                val state = (NotificationStatePersistence.load(applicationContext))
                val config = state.config
                // A missing config does not suppress the message: it is still shown, only without
                // the default small icon.
                if (config == null || config.shouldShowRemoteNotifications()) {
                    var title: String? = null
                    var text: String? = null
                    // The text falls back from subtitle to body to title. For example, {title:
                    // Sale, body: 20% off} gives the text 20% off. A payload without a title
                    // leaves both title and text null, even if it has a body.
                    if (data.containsKey("title")) {
                        title = data["title"] as String
                        text = if (data.containsKey("subtitle"))
                            data["subtitle"] as String else if (data.containsKey("body"))
                            data["body"] as String else title
                    }
                    // When a jobId entry is present, it becomes the campaign ID.
                    val campaignId = if (data.containsKey("jobId"))
                            data["jobId"] as String else null
                    val info = NotificationInfo()
                            .withTitle(title)
                            .withText(text)
                            .withCampaignId(campaignId)
                            .withCode(generatePushNotificationCode())
                            .withRemote(true)
                            .withTargetMain(true)
                    if (config != null) {
                        info.withSmallIcon(config.defaultIcon!!)
                    }
                    // The customizer sees every data entry as a string extra and may change the
                    // info before it is prepared.
                    state.pushNotificationCustomizer?.let {
                        val extras = Bundle()
                        data.entries.forEach { extras.putString(it.key, it.value as String) }
                        it.customize(this@FcmMessageListenerService, info, extras)
                    }
                    // Preparation happens before serialising, so the broadcast carries the
                    // prepared info.
                    info.`prepareForDisplay$notifications_release`(applicationContext, state)
                    // The explicit class limits the broadcast to NotificationBroadcastReceiver,
                    // and the info travels as JSON under the extra key below.
                    val intent = Intent("com.eldatec.libs.notifications.action.DISPLAY")
                    intent.setClass(this@FcmMessageListenerService,
                            NotificationBroadcastReceiver::class.java)
                    intent.putExtra("com.eldatec.libs.notifications.extra.notification_info",
                            info.toJson(this@FcmMessageListenerService))
                    this@FcmMessageListenerService.sendBroadcast(intent)
                } else {
                    Logger.warn(this,
                            "Won't show remote notification: feature disabled")
                }
            } catch (ex: Exception) {
                // Failures while handling a message are logged and the message is dropped
                Logger.warn(this, "Failed to handle FCM message: " + ex)
            }
        }
    }

    override fun onNewToken(token: String) {
        Logger.log(this, "FCM token received")
        // Loading and saving run on Dispatchers.Default, so this callback returns before the token
        // is persisted.
        CoroutineScope(Dispatchers.Default).launch {
            NotificationStatePersistence.load(applicationContext).also { it.gcmToken = token }
                    .let { NotificationStatePersistence.save(applicationContext, it!!) }
        }
    }

}
