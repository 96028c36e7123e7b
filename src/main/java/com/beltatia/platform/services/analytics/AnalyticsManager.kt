package com.beltatia.platform.services.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.json.GsonProvider
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazIdentification
import java.util.Collections

/**
 * A class to help centralize all analytics event handling. <br></br><br></br> After calling
 * [.init] you must use the returned **[IAnalyticsManager]**
 * using the [.getInstance] method to retrieve a common instance.
 * To log events use [.sendEvent]
 * and to log custom screens use [.trackScreen].
 */
@SuppressLint("StaticFieldLeak")
class AnalyticsManager private constructor(
    useTopaz: Boolean,
    singleActivity: Boolean,
    eventSource: SupportedPlatforms,
    isDebug: Boolean,
    activity: Activity,
    topazAppId: String,
    accountId: String,
    isReinstall: Boolean,
    sessionCloseListener: OnSessionCloseListener,
    topazIdentification: TopazIdentification
) : IAnalyticsManager {
    internal val analyticsProviders: MutableList<AnalyticsProvider> = ArrayList()
    private lateinit var topazAnalytics: TopazAnalytics
    /**
     * LinkedHashSet keeps insertion order and ignores adding the same instance twice.
     */
    internal val eventModifiers: MutableSet<AnalyticsEventModifier> = LinkedHashSet()
    internal val headerModifiers: MutableSet<AnalyticsHeaderModifier> = LinkedHashSet()
    private val listeners: MutableSet<AnalyticsListener> = LinkedHashSet()
    private var sessionStarted = false
    /**
     * Only the application context is kept, so the manager does not hold on to the Activity it was
     * built from.
     */
    private val applicationContext: Context = activity.getApplicationContext()
    private val isDebug: Boolean
    override fun isDebug(): Boolean = isDebug
    internal val topazAppId: String

    /**
     * Opened on first use; the same store holds pending events and the once-only flags.
     */
    private val sharedPrefs by lazy {
        applicationContext.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE)
    }

    /**
     * Identifiers used to retrieve the first install information.
     */
    val topazIdentification: TopazIdentification

    init {
        this.isDebug = isDebug
        this.topazAppId = topazAppId
        this.topazIdentification = topazIdentification
        // Both keys get the same accountId, which is "" when the Builder was not given a non-blank
        // id. These modifiers are added before the Builder's own, so a later modifier can
        // overwrite the same keys.
        addHeaderModifier(ANALYTICS_PLAYER_ID_IDENTIFIER_KEY, accountId)
        addHeaderModifier(ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY, accountId)
        if (useTopaz) {
            topazAnalytics = TopazAnalytics(
                singleActivity,
                eventSource,
                isDebug,
                topazAppId,
                isReinstall,
                sessionCloseListener,
                topazIdentification
            )
            analyticsProviders.add(topazAnalytics)
        }
    }

    /**
     * Adds a modifier applied to the parameters of every event.
     *
     * @param modifier The event modifier.
     */
    fun addEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.add(modifier)
    }

    /**
     * Adds an attribute to the header of all the events.
     *
     * @param name An attribute name. Can not be null.
     * @param value An attribute value.
     */
    override fun addHeaderModifier(name: String?, value: String) {
        try {
            // `name` is nullable for callers that may pass null. The IllegalArgumentException is
            // caught below and is rethrown only in debug.
            requireNotNull(name) { "key cannot be null" }
            val headerModifier: AnalyticsHeaderModifier =
                object : AnalyticsHeaderModifier {
                    override fun editHeader(header: MutableMap<String, String>) {
                        // Each call creates a new modifier object. Adding the same key twice keeps
                        // both, and the one added last wins in createHeader.
                        header[name] = value
                    }
                }
            headerModifiers.add(headerModifier)
            Logger.log(this, "Add header modifier %s:%s", name, value)
        } catch (e: Exception) {
            Logger.warn(this, "Could not add header modifier $name:$value", e)
            if (isDebug) throw e
        }
    }

    /**
     * Add a new listener to react to analytics events.
     */
    override fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    override fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.add(modifier)
    }

    /**
     * Builds the event header by applying every header modifier.
     */
    fun createHeader(): Map<String, String> {
        val header = HashMap<String, String>()
        if (headerModifiers.isNotEmpty()) {
            try {
                for (headerModifier in headerModifiers) {
                    // Modifiers run in insertion order, so a later one overwrites a key set
                    // earlier. An exception stops the loop, and the partly filled header is
                    // returned outside debug.
                    headerModifier.editHeader(header)
                }
            } catch (e: Exception) {
                Logger.warn(this, "Failed to apply header modifiers; event header may be incomplete", e)
                if (isDebug) throw e
            }
        }
        return header
    }

    private fun addPendingEvent(eventName: String, parameters: Map<String, String>, isUnique: Boolean) {
        Logger.log(
            this,
            "Event '%s' will be sent when a session is started - Params: %s",
            eventName,
            parameters
        )
        // Every queued event carries event_sent_on_closed_session=true. In `+` the right-hand map
        // wins, so a caller value for that key is replaced.
        val markSessionClosed = Collections.singletonMap("event_sent_on_closed_session", "true")
        val updated: Map<String, String> = parameters + markSessionClosed
        val event = Event(eventName, updated, isUnique)
        val serialized: String = GsonProvider.INSTANCE.gsonInstance.toJson(event)

        // Load existing pending events (if any) and append this one using EVENT_SEPARATOR
        val existing = sharedPrefs.getString(PREF_PENDING_EVENTS, null) ?: ""
        // The first queued event is stored alone and later ones are appended after
        // EVENT_SEPARATOR, so splitting on the separator yields one JSON object per event.
        val updatedString = if (existing.isEmpty()) serialized else existing + EVENT_SEPARATOR + serialized
        sharedPrefs.edit().putString(PREF_PENDING_EVENTS, updatedString).apply()
    }

    /**
     * Closes the current session on all of the subscribed analytics providers.
     *
     * @param context The session context.
     */
    @Synchronized
    internal fun endSession(context: Context) {
        Logger.log(this, "End session requested; sessionStarted=$sessionStarted")
        // Ending an already closed session is a no-op. This pairs with startSession so the start
        // and end callbacks stay balanced.
        if (!sessionStarted) {
            return
        }
        sessionStarted = false
        for (analyticsProvider in analyticsProviders) {
            analyticsProvider.endSession(context)
        }
        for (each in listeners) {
            each.onSessionEnded()
        }
    }

    /**
     * eventAttributes defaults to an empty map, so callers without parameters still get a mutable
     * result.
     */
    private fun callEventModifiers(
        eventName: String,
        eventAttributes: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        // Modifiers edit a copy, so the caller's map is never changed.
        val result: MutableMap<String, String> = eventAttributes.toMutableMap()
        for (eventModifier in eventModifiers) {
            eventModifier.editParameters(eventName, result)
        }
        return result
    }

    private fun filterInvalidParams(
        parameters: Map<String, String>,
        eventName: String
    ): Map<String, String> {
        // When every entry is valid, the caller's map is returned as is, without a copy.
        if (validateParams(parameters)) {
            return parameters
        }

        // Copy only the valid attributes into a new map.
        val filteredParams: MutableMap<String, String> = HashMap()
        for (key in parameters.keys) {
            val value = parameters[key]
            // A null or empty value, or an empty key, drops that entry. The event is still sent
            // with the rest.
            if (key.isEmpty() || value == null || value.isEmpty()) {
                // Remove invalid attribute
                Logger.warn(parameters, "Send event '$eventName' - Removing invalid attribute: '$key'='$value'")
            } else {
                filteredParams[key] = value
            }
        }
        return filteredParams
    }

    /**
     * Checks that every attribute has a non-empty name and a non-empty value.
     */
    private fun validateParams(parameters: Map<String, String>): Boolean {
        for (key in parameters.keys) {
            if (key.isEmpty()) {
                return false
            }
            val value = parameters[key]
            if (value == null || value.isEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * The First Install Id.
     *
     * @return The FIS.
     */
    override fun getFIU(): String = topazIdentification.firstInstallId!!

    private fun flushPendingEvents() {
        Logger.log(this, "Flushing pending events now")

        // Flushed events go back through the public send paths. Listeners get onEventPosted a
        // second time for them, and event modifiers run now, at flush time, not at queue time.
        for (event in pendingEvents) {
            // Unique events go through sendEventOnce, which checks the sent flag again. If the
            // same unique event was queued twice before a session opened, only the first copy is
            // sent.
            if (event.unique) {
                sendEventOnce(event.name, event.params)
            } else {
                sendEvent(event.name, event.params)
            }
        }
    }

    private val pendingEvents: List<Event>
        get() {
            val eventsConcatenated = sharedPrefs.getString(PREF_PENDING_EVENTS, null)
            // The stored queue is removed before it is parsed. Each read hands the events over
            // exactly once, and entries that fail to parse are dropped, not kept for a later
            // flush.
            sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply()
            // An empty stored string would split into a single "" entry that cannot be parsed, so
            // it returns early. A missing key (null) also gives an empty list.
            if (eventsConcatenated != null && eventsConcatenated.length == 0) {
                return emptyList()
            }
            val events: List<String> = eventsConcatenated?.split(EVENT_SEPARATOR) ?: emptyList()
            val result: MutableList<Event> = ArrayList()
            for (json in events) {
                var event: Event?
                try {
                    // A parse failure is logged and the entry skipped, and it is rethrown only in
                    // debug. Because the queue was already removed, that entry is lost.
                    event = GsonProvider.INSTANCE.gsonInstance.fromJson(json, Event::class.java)
                } catch (e: Exception) {
                    Logger.warn(this, "Failed to deserialize pending event; event dropped", e)
                    if (isDebug) throw e
                    event = null
                }
                if (event != null) {
                    result.add(event)
                }
            }
            return result
        }

    private fun isSessionOpen(): Boolean {
        return sessionStarted
    }

    /**
     * Asks every [AnalyticsProvider] to update its instance.
     */
    override fun updateInstance() {
        Logger.log(this, "Updating analytics providers instances")
        for (provider in analyticsProviders) {
            provider.updateInstance()
        }
    }

    override fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    fun removeEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.remove(modifier)
    }

    fun removeHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.remove(modifier)
    }

    override fun sendEvent(eventName: String) {
        sendEvent(eventName, emptyMap<String, String>())
    }

    /**
     * Send event with data payload. NOTE: if event is sent when there is no session opened,
     * it will be queued and sent when the next session opens.
     */
    override fun sendEvent(eventName: String, eventParams: Map<String, String>) {
        // Listeners and providers both receive only the filtered parameters.
        val validParameters = filterInvalidParams(eventParams, eventName)

        for (each in listeners) {
            each.onEventPosted(eventName, validParameters, false)
        }
        sendEventInternal(eventName, validParameters)
    }

    /**
     * Send an event only once during the app lifetime. If this event has been sent previously by
     * the app, this call will be ignored and NOT queued.
     */
    override fun sendEventOnce(event: String, eventParams: Map<String, String>): Boolean {
        // The event name itself is the preference key, in the same store that holds
        // pending_events. The flag is only set when the event is actually sent in an open session,
        // so calls made while no session is open each queue a copy.
        if (sharedPrefs.getBoolean(event, false)) {
            // Event sent - ignore
            return false
        }
        val validParameters = filterInvalidParams(eventParams, event)

        for (each in listeners) {
            each.onEventPosted(event, validParameters, true)
        }
        // With no open session the event is queued as unique. It stays flagged unique so the flush
        // applies the once-only check.
        if (isSessionOpen()) {
            // The flag is written only after the providers received the event with the session open.
            if (sendEventInternal(event, validParameters)) {
                sharedPrefs.edit().putBoolean(event, true).apply()
            }
        } else {
            addPendingEvent(event, validParameters, true)
        }
        return true
    }

    /** Whether the providers received the event now; a queued or failed one gives false. */
    private fun sendEventInternal(eventName: String, eventParams: Map<String, String>): Boolean {
        if (!isSessionOpen()) {
            // Events sent with no open session are queued as non-unique, to be replayed by
            // flushPendingEvents.
            addPendingEvent(eventName, eventParams, false)
            return false
        }

        try {
            // `header` holds the event parameters after the event modifiers ran, not the header
            // from createHeader. Modifiers get a copy of the filtered params, and their output is
            // not filtered again.
            val header = callEventModifiers(eventName, eventParams)

            for (provider in analyticsProviders) {
                // Any exception stops the loop, so later providers skip the event. It is rethrown
                // only in debug.
                provider.sendEvent(eventName, header)
            }

            Logger.log(this, "Event %s - Params: %s", eventName, header)
            return true
        } catch (e: Exception) {
            // Log the error
            Logger.warn(this, "Failed to send event '$eventName'; event dropped", e)
            // If we're in debug also make it crash
            if (isDebug) throw e
            return false
        }
    }

    /**
     * Opens a new activity session on all of the subscribed analytics providers.
     *
     * @param context The session context.
     */
    @Synchronized
    internal fun startSession(context: Context) {
        Logger.log(this, "Start session requested; sessionStarted=$sessionStarted")
        // Repeated starts are ignored, so providers and listeners see one start per session, and
        // pending events are flushed once.
        if (sessionStarted) {
            return
        }
        // The flag is set before flushPendingEvents. Otherwise each flushed event would see a
        // closed session and be queued again.
        sessionStarted = true
        for (analyticsProvider in analyticsProviders) {
            analyticsProvider.startSession(context)
        }
        for (each in listeners) {
            each.onSessionStarted()
        }
        flushPendingEvents()
    }

    override fun trackScreen(activityName: String) {
        try {
            for (analyticsProvider in analyticsProviders) {
                analyticsProvider.trackScreen(activityName)
            }
            Logger.log(this, "Track screen %s", activityName)
        } catch (e: IllegalStateException) {
            Logger.warn(this, "Failed to track screen '$activityName'", e)
            if (isDebug) throw e
        }
    }

    override fun triggerAllEventsUpload() {
        // Without withTopaz on the Builder there is no Topaz provider and nothing to upload.
        if (::topazAnalytics.isInitialized) topazAnalytics.triggerAllEventsUpload()
    }

    /**
     * Use this class to initialize the analytics library. To get an instance of the
     * two main components use the `.init().with...().finishInit()` to get an
     * [IAnalyticsManager].
     */
    class Builder(private val activity: Activity) {
        private val eventModifiers: MutableSet<AnalyticsEventModifier> = LinkedHashSet()
        private val headerModifiers: MutableSet<AnalyticsHeaderModifier> = LinkedHashSet()
        private var isDebug = false
        private var singleActivity = false
        private var isReinstall = false
        private var useTopaz = false
        private var topazAppId = ""
        private var accountId = ""
        private var platform: SupportedPlatforms = SupportedPlatforms.GOOGLE
        private val uiThreadHandler: Handler = Handler(activity.getMainLooper())
        private var firstInstallId = ""
        private var firstInstallDateString = ""
        private var firstInstallVersionName = ""
        private var firstInstallVersionCode = ""
        private var currentInstallId = ""
        private var lastAccessDate = ""
        private var sessionCloseListener: OnSessionCloseListener =
            OnSessionCloseListener.createDefaultSessionCloseListener()

        /**
         * Sets the account id sent in the header of every event. Blank values are ignored.
         *
         * @param accountId The account id.
         * @return This object.
         */
        fun withAccountId(accountId: String): Builder {
            // Blank ids are ignored, leaving the previous value, "" by default.
            if (!accountId.isBlank()) {
                this.accountId = accountId
            }
            return this
        }

        fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers.add(modifier)
            return this
        }

        fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers.add(modifier)
            return this
        }

        /**
         * Sets the Topaz app id. Null or blank values are ignored.
         *
         * @param appId The Topaz app id.
         * @return This object.
         */
        fun withTopazAppId(appId: String?): Builder {
            // Null or blank ids keep the previous value, "" by default.
            if (appId != null && !appId.isBlank()) {
                topazAppId = appId
            }
            return this
        }

        /**
         * Sets the origin platform passed to Topaz. Defaults to [SupportedPlatforms.GOOGLE].
         *
         * @param platform The origin platform.
         * @return This object.
         */
        fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        /**
         * Sets the reinstall flag passed to Topaz.
         *
         * @param reinstall True if this install is a reinstall.
         * @return This object.
         */
        fun withReinstallFlag(reinstall: Boolean): Builder {
            isReinstall = reinstall
            return this
        }

        /**
         * Sets the id of the current install.
         *
         * @param installId The current install id.
         * @return This object.
         */
        fun withCurrentInstallInfo(installId: String): Builder {
            currentInstallId = installId
            return this
        }

        /**
         * Sets first install related information to topaz.
         *
         * @param fis First install id
         * @param date String representation of the day of the first install
         * @param versionName First install app version name
         * @param versionCode First install app version code
         * @return This object.
         */
        fun withFirstInstallInfo(
            fis: String,
            date: String?,
            versionName: String,
            versionCode: String
        ): Builder {
            firstInstallId = fis
            firstInstallDateString = date ?: ""
            firstInstallVersionName = versionName
            firstInstallVersionCode = versionCode
            return this
        }

        /**
         * Configuration change for logging and other debug purposes.
         *
         * @param isDebug True for logging and other debug purposes.
         * @return This object.
         */
        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        /**
         * Specifies that a Topaz analytics provider needs to be instantiated during this initiation.
         *
         * @param singleActivity Single activity flag passed to Topaz.
         * @return This object.
         */
        fun withTopaz(singleActivity: Boolean): Builder {
            useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        /**
         * Sets the session close listener for topaz to communicate when ended.
         *
         * @param listener The listener.
         * @return This object.
         */
        fun withSessionCloseListener(listener: OnSessionCloseListener): Builder {
            this.sessionCloseListener = listener
            return this
        }

        /**
         * Registers, on the UI thread, a new [AnalyticsLifecycleTracker] for the
         * [AnalyticsManager], unregistering the previous one.
         *
         * @param analyticsManager
         * @param activity
         */
        private fun trackAppLifecycle(
            analyticsManager: AnalyticsManager,
            activity: Activity
        ) {
            // Posted to the main looper, so registration happens after finishInit has returned.
            // Because `tracker` lives in the companion, only the tracker of the latest manager
            // stays registered.
            uiThreadHandler.post {
                val applicationContext = activity.applicationContext
                tracker?.unregister()
                val newTracker = AnalyticsLifecycleTracker(analyticsManager, applicationContext, null, 4, null)
                newTracker.register()
                tracker = newTracker
            }
        }

        /**
         * Constructs the [IAnalyticsManager] with the specified options:<br></br><br></br>
         *
         *  * Only constructed topaz analytic providers will be instantiated.<br></br>
         *  * Lifecycle tracker for the activity events.<br></br>
         */
        fun finishInit(): IAnalyticsManager {
            // Initializes/reset app related info.
            LegacyTopazInfoRetriever.init(activity.getApplicationContext())
            val identification = TopazIdentification(
                firstInstallDateString,
                firstInstallId,
                currentInstallId
            )
            @SuppressLint("StaticFieldLeak") val analyticsManager =
                AnalyticsManager(
                    useTopaz,
                    singleActivity,
                    platform,
                    isDebug,
                    activity,
                    topazAppId,
                    accountId,
                    isReinstall,
                    sessionCloseListener,
                    identification
                )

            trackAppLifecycle(analyticsManager, activity)

            for (modifier in eventModifiers) {
                analyticsManager.addEventModifier(modifier)
            }

            for (modifier in headerModifiers) {
                analyticsManager.addHeaderModifier(modifier)
            }
            // Each finishInit replaces the shared instance. Earlier managers keep working but are
            // no longer returned by getInstance.
            instance = analyticsManager
            return analyticsManager
        }
    }

    companion object {
        const val SHARED_PREFERENCE_TAG: String = "Analytics"

        /**
         * Must be used after calling [AnalyticsManager.init]
         */
        @JvmField
        var instance: AnalyticsManager? = null

        private const val PREF_PENDING_EVENTS = "pending_events"
        // A separator used to join serialized events in SharedPreferences.
        private const val EVENT_SEPARATOR = "<#!E!#>"

        /**
         * Shared across all managers, so that a new init can unregister the previous tracker.
         */
        private var tracker: AnalyticsLifecycleTracker? = null

        /**
         * Initializes the analytics library. To get an instance of the two main components use the `.init().with...().finishInit()`
         *
         * @return This object.
         */
        @JvmStatic
        fun init(activity: Activity): Builder {
            return Builder(activity)
        }

        @JvmStatic
        fun getInstance(): AnalyticsManager {
            // getInstance throws IllegalStateException until a Builder's finishInit has run.
            if (instance != null) {
                return instance!!
            } else {
                error("You must call init() first")
            }
        }

        /**
         * The account id identifier name.
         */
        const val ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY: String = "WLSAccountId"

        /**
         * The player id identifier name.
         */
        const val ANALYTICS_PLAYER_ID_IDENTIFIER_KEY: String = "TFGPlayerId"
    }
}
