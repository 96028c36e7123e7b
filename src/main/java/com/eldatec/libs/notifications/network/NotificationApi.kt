/*
 * Sends token registrations and push requests through a Retrofit service, using the staging or
 * production host chosen by the isDev flag at construction. Both calls send a Basic authorization
 * value that is built once from decrypted credentials. registerToken gathers device and analytics
 * details into a NotificationToken and awaits the reply. sendPush wraps its data in nested request
 * objects and sends it on an IO coroutine without waiting.
 */
package com.eldatec.libs.notifications.network

import android.content.Context

import com.google.gson.Gson
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationApi(isDev: Boolean) {
    /**
     * The base URL is read only once, when the instance is built, so later changes to the
     * companion URLs affect new instances only.
     */
    private val notificationService: NotificationService = Retrofit.Builder()
            .baseUrl(if (isDev) STAGING_URL else PRODUCTION_URL)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(NotificationService::class.java)

    // Basic auth header built from the decrypted user name and password
    private val credentials: String = Cipher.decrypt("beHkziKiiyjkFUAfpWIlDA==").let { name ->
        (if (isDev) Cipher.decrypt("g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF") else Cipher.decrypt("zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po")).let { pass ->
            "Basic ${Base64.getEncoder().encodeToString(Objects.requireNonNull("$name:$pass".toByteArray(StandardCharsets.ISO_8859_1)))}"
        }
    }

    suspend fun registerToken(firebaseToken: String, uuid: String, segments: List<String>?, authorization: String, context: Context): Boolean {
        // Returns false when the service gives a null response, and otherwise whether the HTTP
        // status was successful. A null segments list is sent as an empty list, and a missing
        // advertising id as an empty string.
        return notificationService.registerToken(authorization, credentials, NotificationToken(
                firebaseToken,
                DeviceInfoRetriever.getAppVersionCode(context),
                uuid,
                segments ?: emptyList(),
                DeviceInfoRetriever.getLanguageCode()!!,
                DeviceInfoRetriever.getRegionCode()!!,
                DeviceInfoRetriever.getRegionTimezone()!!,
                AnalyticsInfoRetriever.getFirstInstallId(context),
                AnalyticsInfoRetriever.getAdvertisingId(context) ?: ""
        ))?.isSuccessful ?: false
    }

    fun sendPush(userId: String, firebaseToken: String, data: Map<String, String>, gcmAppName: String) {
        val pushNotification = PushRequest(
                PushNotification(
                        PushMessage(firebaseToken, data)
                )
        )
        CoroutineScope(Dispatchers.IO).launch {
            try {
                notificationService.sendPush(gcmAppName, userId, credentials, pushNotification)
            } catch (e: IOException) {
                // The failure is not reported to the caller.
            }
        }
    }

    companion object {
        /** The push servers; a host or test may point them elsewhere. */
        @JvmField
        var PRODUCTION_URL = "https://push-api.example/"
        @JvmField
        var STAGING_URL = "https://push-api.staging.example/"
    }
}
