package com.eldatec.libs.notifications.network

/**
 * Body of a push sent to another user: the message's name and parameters.
 */
class PushRequest(val notification: PushNotification)

class PushNotification(val message: PushMessage)

class PushMessage(val name: String, val params: Map<String, String>)
