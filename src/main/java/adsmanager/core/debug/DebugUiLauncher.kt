package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.app.Activity

/**
 * The debug UI, found at runtime through [java.util.ServiceLoader]; builds that register none
 * have no debug view, no event recording and no forced test mode.
 */
interface DebugUiLauncher {
    /** Opens the debug view over [activity]. */
    fun show(activity: Activity, manager: WildlifeAdsManager)

    /** Called once the SDK has initialized. */
    fun onSdkInitialized(manager: WildlifeAdsManager)
}
