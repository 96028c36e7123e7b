/*
 * Builds the load monitor overlay text, placed 80 dp from the top and shown only while the
 * load-monitor preference is on.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.content.Context

/** The load monitor overlay: one line per full-screen ad unit with its load state. */
object LoadMonitorPanel : MonitorPanel("Load monitor", 80) {
    override fun isEnabled(context: Context) = DebugPreferences.INSTANCE.isLoadMonitorEnabled(context)

    /**
     * Optional fields are appended only when non-null, and ids are cut to their last 8 characters.
     * A unit with retryCount 2 and no eCPM or error gives type, id tail, state, then retry=2.
     */
    override fun describe(manager: WildlifeAdsManager): String =
        manager.getLoadStateSnapshots().joinToString("\n") { unit ->
            "${unit.adType} ${unit.adUnitId.takeLast(8)} ${unit.state}" +
                (unit.retryCount?.let { " retry=$it" } ?: "") +
                (unit.lastEcpm?.let { " ecpm=$it" } ?: "") +
                (unit.lastErrorCode?.let { " error=$it" } ?: "")
        }.ifEmpty { "no ad units" }
}
