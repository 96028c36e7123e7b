package tennis.ads

import adsmanager.core.adqualitykit.AdQualityManager
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the window of a monitored banner while the banner is attached: when that window gets
 * focus back, the user has returned from wherever a tap took them, so the click ends.
 */
class BannerFocusWatcher(private val manager: AdQualityManager) :
    View.OnAttachStateChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {
    private var observer: ViewTreeObserver? = null

    override fun onViewAttachedToWindow(view: View) {
        observer = view.viewTreeObserver.also { it.addOnWindowFocusChangeListener(this) }
    }

    override fun onViewDetachedFromWindow(view: View) {
        observer?.takeIf { it.isAlive }?.removeOnWindowFocusChangeListener(this)
        observer = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) manager.endClick()
    }
}
