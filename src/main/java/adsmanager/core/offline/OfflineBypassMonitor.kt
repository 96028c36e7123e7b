/*
 * Works out from connector readings whether offline bypass is active, reports each change of that
 * verdict, and drives a blocking popup. Config changes start or stop the connectivity signals.
 * Signals, foreground and config changes all go through onSignal, which batches a burst of them
 * into one report after the grace period. report evaluates the connectors through
 * OfflineBypassRule, keeps the verdict in lastReported, calls onVerdictChanged, posts it to the
 * listener and syncs the popup. Full-screen ad start and end hide the popup and bring it back.
 */
package adsmanager.core.offline

import adsmanager.core.api.IOfflineBypassListener
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.OfflineBypassConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.utils.WildLogger

/**
 * The runtime of the feature: decides from current connector state, rechecks after a grace
 * period, pauses the popup behind full-screen ads, and reports verdict changes to the listener.
 */
class OfflineBypassMonitor(
        private val readConnectors: () -> ConnectorSnapshot,
        private val isPayingUser: () -> Boolean,
        private val runner: DelayedRunner,
        private val signals: ConnectivitySignals,
        private val popup: BlockingPopup = NoBlockingPopup.INSTANCE,
        private val onVerdictChanged: (OfflineBypassStatus, OfflineBypassConfig) -> Unit = { _, _ -> }
) : IConfigObserver {

    // Swapped whole on each config change and volatile, so currentStatus reads the latest one.
    @Volatile private var config = OfflineBypassConfig()

    @Volatile private var listener: IOfflineBypassListener? = null

    // Null until the first verdict change. Null counts as not bypassing, so a first evaluation
    // that is not bypassing is never reported.
    @Volatile private var lastReported: OfflineBypassStatus? = null

    // pending and pendingTrigger are always set and cleared together.
    private var pending: DelayedHandle? = null
    private var pendingTrigger: String? = null
    private var watching = false
    // A start sets this to 1 rather than adding to it. An end takes one away and never goes below
    // 0.
    private var adsOnScreen = 0
    private var popupUp = false
    // True only while an ad covers a popup that was showing, so syncPopup can still hide it when
    // popupUp is false.
    private var popupPaused = false

    // Used when reading the connectors throws. Its nulls never count as off, so a failed read
    // cannot turn bypass on by itself.
    private val unreadable = ConnectorSnapshot(null, null, null, null)

    override fun onConfigurationChanged(config: WildAdsConfig) {
        val previous = this.config
        // Fill in default popup words where the config has none.
        this.config = config.offlineBypassConfig.withPopupWordsOrDefaults()
        // The first branch needs watching, so the first time the feature is enabled it falls to
        // the start branch. A change that leaves the rules alone (popup words, for example)
        // matches no branch but still reaches syncPopup.
        when {
            // Rules that decide the verdict changed, so recheck.
            this.config.enabled && watching && changesTheVerdict(previous, this.config) ->
                onSignal("config")

            // Start watching.
            this.config.enabled && !watching -> {
                watching = true
                signals.start { change -> onSignal(change) }
                onSignal("config")
            }

            // Disabled while watching, so turn watching off.
            !this.config.enabled && watching -> {
                watching = false
                signals.stop()
                cancelPending()
                // evaluate gives not bypassing while disabled, so a bypassing verdict flips to
                // false here and the popup is hidden.
                report(trigger = "config")
            }
        }
        syncPopup()
    }

    /** A connectivity change; rechecks after the grace period. */
    fun onSignal(trigger: String) {
        // Signals are dropped while disabled, and nothing gets scheduled.
        if (!config.enabled) return
        scheduleReport(trigger)
    }

    /** App foreground, with grace. */
    fun onForeground() {
        runner.post {
            onSignal("foreground")
            syncPopup()
        }
    }

    /** A full-screen ad took the screen; pause the popup behind it. */
    fun onFullScreenAdStarted() {
        runner.post {
            adsOnScreen = 1
            if (popupUp) {
                popupUp = false
                // Remember it was shown so we can reopen after ad instead of guessing.
                popupPaused = true
                popup.pause()
            }
        }
    }

    fun onFullScreenAdEnded() {
        runner.post {
            // The floor at 0 means an end with no matching start does not leave the count
            // negative.
            adsOnScreen = (adsOnScreen - 1).coerceAtLeast(0)
            syncPopup()
        }
    }

    fun setListener(listener: IOfflineBypassListener?) {
        runner.post {
            this.listener = listener
            // Replay the last known state to the new listener instead of rechecking.
            val known = lastReported ?: return@post
            // Only a bypassing state is replayed. A new listener gets nothing when the last
            // verdict is not bypassing.
            if (listener != null && known.isBypassing) {
                deliver(known.copy(trigger = "listener"))
            }
        }
    }

    /** Same decision without the grace timer. */
    fun currentStatus(): OfflineBypassStatus = evaluate(trigger = "query")

    /** One recheck after the grace period. */
    private fun scheduleReport(trigger: String) {
        // Keep the first trigger of a burst of changes.
        val label = pendingTrigger ?: trigger
        pendingTrigger = label
        // Each new signal cancels the timer and starts it again. With a 3 s grace, signals 1 s
        // apart keep pushing the report back until 3 s pass with none.
        pending?.cancel()
        // A graceSeconds of 0 or less still waits 1000 ms. A value of 3 waits 3000 ms.
        val grace = config.graceSeconds.coerceAtLeast(1)
        pending = runner.schedule(grace * 1000L) {
            pending = null
            pendingTrigger = null
            report(label)
        }
    }

    private fun cancelPending() {
        pending?.cancel()
        pending = null
        pendingTrigger = null
    }

    /** Whether a config change can change the verdict. */
    private fun changesTheVerdict(
            old: OfflineBypassConfig,
            new: OfflineBypassConfig
    ): Boolean =
            old.enabled != new.enabled ||
                    old.includePayingUsers != new.includePayingUsers ||
                    old.graceSeconds != new.graceSeconds ||
                    old.internetOnly != new.internetOnly

    private fun report(trigger: String) {
        val status = evaluate(trigger)
        // Only a change of the verdict is reported.
        val previouslyActive = lastReported?.isBypassing ?: false
        // With lastReported null, false returns here, true is reported, and a later false is
        // reported too.
        if (status.isBypassing == previouslyActive) return
        lastReported = status
        onVerdictChanged(status, config)
        deliver(status)
        syncPopup()
    }

    private fun deliver(status: OfflineBypassStatus) {
        // The listener is read now but called later on the runner, and any exception it throws is
        // logged.
        val receiver = listener ?: return
        runner.post {
            try {
                receiver.onOfflineBypassChanged(status)
            } catch (error: Throwable) {
                // The game's listener must not break the monitor.
                WildLogger.log("[Show] offline_bypass the game's listener threw", LogLevel.ERROR, error)
            }
        }
    }

    private fun evaluate(trigger: String): OfflineBypassStatus {
        // While disabled, the status shows every connector as on and is never bypassing.
        if (!config.enabled) {
            return OfflineBypassStatus(
                    isBypassing = false,
                    airplaneMode = false,
                    wifiEnabled = true,
                    mobileDataEnabled = true,
                    hasActiveNetwork = true,
                    trigger = trigger
            )
        }
        val connectors = try {
            readConnectors()
        } catch (error: Throwable) {
            WildLogger.log(
                    "[Show] offline_bypass could not read the connectors, counting them as on",
                    LogLevel.WARNING,
                    error
            )
            unreadable
        }
        return OfflineBypassStatus(
                isBypassing = OfflineBypassRule.INSTANCE.isBypassing(connectors, config, isPayingUser()),
                airplaneMode = connectors.airplaneMode ?: false,
                wifiEnabled = connectors.wifiEnabled ?: true,
                mobileDataEnabled = connectors.mobileDataEnabled ?: true,
                hasActiveNetwork = connectors.hasActiveNetwork ?: true,
                trigger = trigger
        )
    }

    private fun syncPopup() {
        // Goes by the last reported verdict, not a fresh evaluation, so it moves only after a
        // report.
        val shallShow = config.enabled &&
                config.showBlockingPopup &&
                lastReported?.isBypassing == true
        val ownsAScreen = adsOnScreen > 0
        when {
            // Show unless a full-screen ad holds the screen.
            shallShow && !ownsAScreen -> {
                popupUp = true
                popupPaused = false
                popup.show(config)
            }

            // Hide a shown or paused popup.
            !shallShow && (popupUp || popupPaused) -> {
                popupUp = false
                popupPaused = false
                popup.hide()
            }
        }
    }
}
