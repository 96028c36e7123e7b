package com.eldatec.libs.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.eldatec.libs.core.Logger
import com.eldatec.libs.gdpr.GDPRHelper
import com.google.gson.Gson
import java.util.Collections

/**
 * Sends each event to every provider, or stores it in preferences while no session is open.
 * Instances come only from Builder.finishInit, which also stores the result in instance.
 */
class AnalyticsManager private constructor(
        useTopaz: Boolean,
        singleActivity: Boolean,
        platform: SupportedPlatforms,
        val isDebug: Boolean,
        activity: Activity,
        gdprHelper: GDPRHelper,
        internal val topazAppId: String,
        topazEventThreshold: Int?,
        topazUploadInterval: Long?) {
    companion object {
        const val SHARED_PREFERENCE_TAG = "Analytics"

        private const val PREF_PENDING_EVENTS = "pending_events"
        private const val EVENT_SEPARATOR = "<#!E!#>"

        @JvmField
        var instance: AnalyticsManager? = null
        /**
         * Kept at companion level so a later finishInit can unregister the tracker of the previous
         * manager.
         */
        private var tracker: AnalyticsLifecycleTracker? = null

        @JvmStatic
        fun getInstance(): AnalyticsManager {
            instance?.let {
                return it
            }
            throw IllegalStateException("You must call init() first")
        }

        @JvmStatic
        fun init(activity: Activity, gdprHelper: GDPRHelper): Builder {
            return Builder(activity, gdprHelper)
        }
    }

    // CONFIGURATION
    private val applicationContext: Context = activity.applicationContext

    private val sharedPrefs: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE)
    }

    internal val analyticsProviders: MutableList<AnalyticsProvider> = ArrayList()
    internal val eventModifiers: MutableSet<AnalyticsEventModifier> = LinkedHashSet()
    internal val headerModifiers: MutableSet<AnalyticsHeaderModifier> = LinkedHashSet()
    private val listeners = LinkedHashSet<AnalyticsListener>()
    /**
     * Assigned only when Topaz is enabled; without it triggerAllEventsUpload has nothing to upload.
     */
    private lateinit var topazAnalytics : TopazAnalytics

    private var sessionStarted = false

    /** Add a custom modifier that will edit events before they are sent */
    fun addEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.add(modifier)
    }

    /** Add a quick custom modifier to add a key-value pair that will be added in every event */
    @Suppress("NAME_SHADOWING")
    fun addHeaderModifier(key: String?, value: String) {
        try {
            if (key == null)
                throw IllegalArgumentException("key cannot be null")

            addHeaderModifier(object : AnalyticsHeaderModifier {
                override fun editHeader(currentHeaders: MutableMap<String, String>) {
                    currentHeaders[key] = value
                }
            })
            Logger.log(this, "Add header modifier %s:%s", key, value)
        } catch (e: Exception) {
            Logger.warn(this, "Could not add header modifier %s:%s. Exception: %s", key, value, e)
            if (isDebug) throw e
        }
    }

    /** Add a custom modifier that will edit headers before they are sent */
    fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.add(modifier)
    }

    /** Add a listener to attach to analytics events. */
    fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    /**
     * Must stay below the property declarations, because initializers run in text order and
     * analyticsProviders has to exist before the Topaz provider is added to it.
     */
    init {
        if (useTopaz) {
            topazAnalytics = TopazAnalytics(
                            singleActivity,
                            platform,
                            isDebug,
                            topazAppId,
                            topazEventThreshold,
                            topazUploadInterval)
                    .also { analyticsProviders.add(it) }
        }

        AnalyticsGDPRSubscriber.subscribe(this, gdprHelper)
    }

    // HEADERS CONTROL

    fun createHeader(): Map<String, String> {
        val header = HashMap<String, String>()

        // Modifiers run in insertion order on a fresh map. In release builds one that throws stops
        // the rest, and the partly filled header is returned.
        if (headerModifiers.isNotEmpty()) {
            try {
                headerModifiers.forEach {
                    it.editHeader(header)
                }
            } catch (e: Exception) {
                if (isDebug) throw e
            }
        }

        return header
    }

    // SESSION CONTROL

    /**
     * Fill in the session data and begin sending [Event]s.
     *
     * @see [isDebug]
     * @see [periodicUploadInterval]
     * @see [eventCountThreshold]
     */
    @Synchronized
    internal fun startSession(context: Context) {
        Logger.log(this, "Start session requested; sessionStarted=$sessionStarted")

        if (sessionStarted) {
            return
        }

        // Set before the flush so replayed events see an open session and reach providers instead
        // of being queued again.
        sessionStarted = true

        analyticsProviders.forEach {
            it.startSession(context)
        }

        listeners.forEach {
            it.onSessionStarted()
        }

        // Runs last so every provider has already started when the queued events arrive.
        flushPendingEvents()
    }

    @Synchronized
    internal fun endSession(context: Context) {
        Logger.log(this, "End session requested; sessionStarted=$sessionStarted")

        if (!sessionStarted) {
            return
        }

        sessionStarted = false

        analyticsProviders.forEach {
            it.endSession(context)
        }

        listeners.forEach {
            it.onSessionEnded()
        }
    }

    private fun isSessionOpen() = sessionStarted

    // EVENT UPLOAD CONTROL

    /** Triggers the upload of all queued events. */
    fun triggerAllEventsUpload() {
        if (::topazAnalytics.isInitialized) topazAnalytics.triggerAllEventsUpload()
    }

    /**
     * Set the number of events to wait for before uploading the events.
     * Use this setter if you have changed Topaz setting after the initialization of the library
     *
     * @see [periodicUploadInterval]
     * @see [Builder.withTopazEventCountThreshold]
     */
    fun eventCountThreshold(value: Int) {
        // The Topaz client reads it at each record it stores.
        TopazClient.eventCountThreshold = value
    }

    /**
     * Set the interval to wait before attempting another event upload.
     * Use this setter if you have changed Topaz setting after the initialization of the library
     *
     * @see [eventCountThreshold]
     * @see [Builder.withTopazUploadInterval]
     */
    fun periodicUploadInterval(value: Long) {
        TopazClient.uploadInterval = value
    }

    // SEND EVENT CONTROL

    /**
     * Send an event event to the specified analytics services.
     *
     * @param eventName The name of the event as a [String].
     * @param eventParams The parameters for the event as a [Map].
     */
    @JvmOverloads
    fun sendEvent(eventName: String, eventParams: Map<String, String> = emptyMap()) {
        // Entries with an empty key or value are dropped: {"a":"1","b":""} becomes {"a":"1"}.
        val params = filterInvalidParams(eventParams, eventName)

        // Listeners hear of the event even when it is only queued, and hear of it again when it is
        // flushed.
        listeners.forEach {
            it.onEventPosted(eventName, params, false)
        }

        sendEventInternal(eventName, params)
    }

    /**
     * Send an event event to the specified analytics services, this event will only be sent if
     * it hasn't been previously sent.
     *
     * @param eventName The name of the event as a [String].
     * @param eventParams The parameters for the event as a [Map].
     */
    @JvmOverloads
    fun sendEventOnce(eventName: String, eventParams: Map<String, String> = emptyMap()): Boolean {
        // The flag is stored under the raw event name, in the same preference file as the pending
        // queue. It is written only once the event has actually reached the providers.
        if (sharedPrefs.getBoolean(eventName, false)) {
            return false
        }

        val params = filterInvalidParams(eventParams, eventName)

        listeners.forEach {
            it.onEventPosted(eventName, params, true)
        }

        if (isSessionOpen()) {
            if (sendEventInternal(eventName, params)) {
                sharedPrefs.edit()
                        .putBoolean(eventName, true)
                        .apply()
            }
        } else {
            // On flush sendEventOnce runs again. Two calls made while closed still give one send,
            // because apply() updates the in-memory preferences at once.
            addPendingEvent(eventName, params, true)
        }

        // Also true when the event was only queued.
        return true
    }

    private fun filterInvalidParams(params: Map<String, String>, eventName: String): Map<String, String> {
        if (validateParams(params)) {
            return params
        }

        val newParams = HashMap<String, String>()

        params.keys.forEach { key ->
            val value = params[key]

            if (key.isEmpty() || value == null || value.isEmpty()) {
                Logger.warn(params, "Send event '$eventName' - Removing invalid attribute: '$key'='$value'")
            } else {
                newParams[key] = value
            }
        }

        return newParams
    }

    /** Send an event to the providers, or queue it while no session is open. */
    /** Whether the providers received the event now; a queued or failed one gives false. */
    private fun sendEventInternal(eventName: String, eventParams: Map<String, String>): Boolean {
        // Modifiers are not applied to a queued event now; they run when it is replayed.
        if (!isSessionOpen()) {
            addPendingEvent(eventName, eventParams, false)
            return false
        }

        // In release builds a throwing modifier or provider is swallowed, and the providers after
        // it miss the event. Debug builds rethrow.
        try {
            val params = callEventModifiers(eventName, eventParams)

            analyticsProviders.forEach {
                it.sendEvent(eventName, params)
            }

            Logger.log(this, "Event %s - Params: %s", eventName, params)
            return true
        } catch (e: Exception) {
            if (isDebug) throw e
            return false
        }
    }

    fun trackScreen(screenName: String) {
        try {
            // Only IllegalStateException is absorbed; any other exception reaches the caller.
            analyticsProviders.forEach {
                it.trackScreen(screenName)
            }

            Logger.log(this, "Track screen %s", screenName)
        } catch (e: IllegalStateException) {
            if (isDebug) throw e
        }
    }

    // PENDING EVENT MANAGEMENT

    private fun callEventModifiers(
            eventName: String,
            eventParams: Map<String, String> = emptyMap()
    ): Map<String, String> {
        // Modifiers edit a copy, so the caller's map is left unchanged. LinkedHashMap keeps the
        // original key order.
        val parameters = LinkedHashMap(eventParams)

        eventModifiers.forEach {
            it.editParameters(eventName, parameters)
        }

        return parameters
    }

    /**
     * Checks the keys and values up to the first empty one; never reports the parameters
     * as valid, so they are always passed through the filter.
     */
    private fun validateParams(map: Map<String, String>): Boolean {
        for (key in map.keys) {
            if (key.isEmpty()) {
                break
            }
            val value = map[key]
            if (value == null || value.isEmpty()) {
                break
            }
        }

        return false
    }

    /** Stores an event so it is sent once a session is started. */
    private fun addPendingEvent(eventName: String, eventParams: Map<String, String>, unique: Boolean) {
        Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s", eventName, eventParams)

        // Every queued event gets this marker, which replaces any caller value under the same key.
        // The stored form is "{json1}<#!E!#>{json2}".
        val newEventParams = eventParams + Collections.singletonMap("event_sent_on_closed_session", "true")
        val pending = Event(eventName, newEventParams, unique)
        val jsonPending = Gson().toJson(pending)

        var regiseredPending = sharedPrefs.getString(PREF_PENDING_EVENTS, null) ?: ""

        if (regiseredPending.isNotEmpty()) {
            regiseredPending += "$EVENT_SEPARATOR$jsonPending"
        } else {
            regiseredPending = jsonPending
        }

        sharedPrefs.edit()
                .putString(PREF_PENDING_EVENTS, regiseredPending)
                .apply()
    }

    /** Sends all the events that were queued while no session was open. */
    private fun flushPendingEvents() {
        Logger.log(this, "Flushing pending events now")
        getPendingEvents().forEach {
            if (it.unique) {
                sendEventOnce(it.name, it.params)
            } else {
                sendEvent(it.name, it.params)
            }
        }
    }

    private fun getPendingEvents(): List<Event> {
        val pendingEvents = sharedPrefs.getString(PREF_PENDING_EVENTS, null)
        // The queue is cleared before parsing. Entries that fail to parse are not retried, and
        // events queued during the flush start a new queue.
        sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply()

        // A missing key and an empty string both give no events.
        if (pendingEvents != null && pendingEvents.isEmpty()) {
            return emptyList()
        }

        val splitEvents = pendingEvents?.split(EVENT_SEPARATOR)?.toTypedArray() ?: arrayOf()
        val events = mutableListOf<Event>()

        splitEvents.forEach {
            var event: Event? = null

            try {
                event = Gson().fromJson(it, Event::class.java)
            } catch (e: Exception) {
                if (isDebug) throw e
            }

            event?.let {
                events.add(it)
            }
        }

        return events
    }

    // BUILDER

    class Builder(private val activity: Activity, private val gdprHelper: GDPRHelper) {
        private var useTopaz = false
        private var singleActivity = false
        private var platform = SupportedPlatforms.GOOGLE

        private var isDebug = false

        private val eventModifiers = LinkedHashSet<AnalyticsEventModifier>()
        private val headerModifiers = LinkedHashSet<AnalyticsHeaderModifier>()

        private var topazAppId = ""

        private var topazEventThreshold: Int? = null
        private var topazUploadInterval: Long? = null

        private val uiThreadHandler = Handler(activity.mainLooper)

        fun withTopazEventCountThreshold(value: Int): Builder {
            this.topazEventThreshold = value
            return this
        }

        fun withTopazUploadInterval(value: Long): Builder {
            this.topazUploadInterval = value
            return this
        }

        fun withTopaz(singleActivity: Boolean): Builder {
            this.useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        fun withTopazAppId(appId: String?): Builder {
            // Null or blank ids are ignored and the previous value is kept. An id still empty at
            // finishInit is built from the package name.
            if (appId != null && !appId.isBlank()) {
                this.topazAppId = appId
            }
            return this
        }

        /**
         * The current platform. GOOGLE by default.
         */
        fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        /** Add a custom modifier that will edit events before they are sent */
        fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers.add(modifier)
            return this
        }

        /** Add a custom modifier that will edit headers before they are sent */
        fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers.add(modifier)
            return this
        }

        fun finishInit(): AnalyticsManager {
            // This is a set, so calling finishInit again does not add the trigger modifier twice.
            headerModifiers.add(AnalyticsUploadTriggerModifier.INSTANCE)

            val platformPrefix = "${platform.value}-"

            if(useTopaz) {
                // If we don't have an specified app id, read the app's package name
                if (topazAppId.isEmpty()) {
                    // With prefix "P-" and package com.example.game this gives
                    // "P-com.example.game", or "P-com.example.game-sandbox" in debug.
                    topazAppId = "$platformPrefix${activity.applicationContext.packageName}"
                }

                // Assert that the id is valid
                if (!topazAppId.startsWith(platformPrefix)) {
                    // An id given through withTopazAppId must carry the same platform prefix.
                    throw IllegalStateException("The topaz app ID must start with $platformPrefix")
                }

                // Add sandbox suffix for testing
                if (isDebug && !topazAppId.endsWith("-sandbox")) {
                    topazAppId += "-sandbox"
                }
            }

            return AnalyticsManager(
                    useTopaz,
                    singleActivity,
                    platform,
                    isDebug,
                    activity,
                    gdprHelper,
                    topazAppId,
                    topazEventThreshold,
                    topazUploadInterval
            ).also {
                // The lifecycle work is posted, so it runs after the modifiers below are added and
                // instance is set.
                trackActivityLifecycle(it, activity)

                eventModifiers.forEach { modifier ->
                    it.addEventModifier(modifier)
                }

                headerModifiers.forEach { modifier ->
                    it.addHeaderModifier(modifier)
                }
            }.also {
                instance = it
            }
        }

        private fun trackActivityLifecycle(analyticsManager: AnalyticsManager, activity: Activity) {
            uiThreadHandler.post {
                val context = activity.applicationContext

                // The cast holds because an application context is the Application object itself.
                val application = context as Application

                // Unregisters the tracker of an earlier manager so lifecycle callbacks are not
                // delivered twice.
                tracker?.let {
                    application.unregisterActivityLifecycleCallbacks(it)
                }

                tracker = AnalyticsLifecycleTracker(analyticsManager, activity)

                tracker?.let {
                    application.registerActivityLifecycleCallbacks(it)
                }

                // The session opens first, so the foreground event goes straight to providers
                // rather than into the queue.
                analyticsManager.startSession(context)
                analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground")
            }
        }
    }
}
