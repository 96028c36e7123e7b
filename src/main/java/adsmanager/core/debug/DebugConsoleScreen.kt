/*
 * Shows an on-device debug console: four switches that read and write DebugPreferences directly,
 * above a selectable monospace text dump of the SDK state. Launcher stores the manager in the
 * companion field, then starts the activity. onResume reads that field and rebuilds the text
 * through describe, so the console reflects the state at each resume.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.analytics.DebugAnalyticsEventStore
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * The debug console: the SDK's debug snapshot, its ad units and the latest analytics events, with
 * switches for the debug preferences. [Launcher] is the [DebugUiLauncher] that opens it.
 */
class DebugConsoleScreen : Activity() {
    /**
     * Assigned in onCreate, which the activity lifecycle runs before onResume reads it.
     */
    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val prefs = DebugPreferences.INSTANCE
        // Each triple is a label, the preference getter and its setter. The switch starts from the
        // getter and writes every toggle straight through the setter, with no separate save step.
        listOf(
            Triple("Forced test mode (next start)", prefs::isForcedTestMode, prefs::setForcedTestMode),
            Triple("Ad behavior panel", prefs::isAdBehaviorPanelEnabled, prefs::setAdBehaviorPanelEnabled),
            Triple("Load monitor", prefs::isLoadMonitorEnabled, prefs::setLoadMonitorEnabled),
            Triple("Banner monitor", prefs::isBannerMonitorEnabled, prefs::setBannerMonitorEnabled),
        ).forEach { (label, isOn, setOn) ->
            column.addView(Switch(this).apply {
                setText(label)
                isChecked = isOn(this@DebugConsoleScreen)
                setOnCheckedChangeListener { _, checked -> setOn(this@DebugConsoleScreen, checked) }
            })
        }
        text = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(Color.BLACK)
            setTextIsSelectable(true)
        }
        column.addView(text)
        // ScrollView takes one child, so the whole column goes in as that child and the text can
        // grow past the screen.
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume. Until Launcher has set a manager, the placeholder shows
        // instead.
        text.text = manager?.let { describe(it) } ?: "SDK not created"
    }

    /** What the console shows for [manager]. */
    internal fun describe(manager: WildlifeAdsManager): String = buildString {
        val state = manager.debugSnapshot()
        // Relies on the snapshot's toString having the form Name(a=1, b=2). Dropping everything up
        // to the first '(' and the last ')', then splitting on ', ', puts a=1 and b=2 on separate
        // lines. A field value that itself contains ', ' is split too.
        append(state.toString().substringAfter('(').removeSuffix(")").replace(", ", "\n"))
        append("\nmediation label=").append(manager.getMediationLabel())
        append("\nload behavior=").append(manager.getLoadBehavior())
        append("\n\nad units:")
        manager.getLoadStateSnapshots().forEach { append("\n").append(it.adType).append(' ').append(it.adUnitId).append(' ').append(it.state) }
        append("\n\nlatest events:")
        // Shows at most EVENTS_SHOWN entries, taken from the end of the store's list and shown
        // last first. With 45 entries, entry 45 comes first and entry 16 last.
        DebugAnalyticsEventStore.shared.events.takeLast(EVENTS_SHOWN).asReversed().forEach { append("\n").append(it.eventName) }
    }

    /** Registered as the service in META-INF/services, so the SDK finds the console. */
    class Launcher : DebugUiLauncher {
        override fun show(activity: Activity, manager: WildlifeAdsManager) {
            // Set before startActivity so the new screen's onResume finds the manager.
            DebugConsoleScreen.manager = manager
            activity.startActivity(Intent(activity, DebugConsoleScreen::class.java))
        }

        override fun onSdkInitialized(manager: WildlifeAdsManager) {
            // Stores the manager as soon as the SDK is up, so the field is already set when the
            // console reads it.
            DebugConsoleScreen.manager = manager
        }
    }

    companion object {
        private const val EVENTS_SHOWN = 30

        /** The manager the console reads; set by the launcher. */
        @Volatile
        internal var manager: WildlifeAdsManager? = null
    }
}
