package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A pref-gated text overlay, hosted like [AdBehaviorPanel] and re-rendered every second while it
 * is up; a tap hides it until the next show. The load and banner monitors are two of them.
 */
abstract class MonitorPanel(private val title: String, private val topMarginDp: Int) {
    private val handler = Handler(Looper.getMainLooper())
    private var label: TextView? = null
    private var manager: WildlifeAdsManager? = null
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000L)
        }
    }

    protected abstract fun isEnabled(context: Context): Boolean

    protected abstract fun describe(manager: WildlifeAdsManager): String

    /** Shows the panel on the debug activity when its pref is on; show is posted to the main thread. */
    fun showIfEnabled(manager: WildlifeAdsManager) {
        val activity = manager.currentDebugActivity() ?: return
        if (label == null && isEnabled(activity)) handler.post { show(activity, manager) }
    }

    fun show(activity: Activity, manager: WildlifeAdsManager) {
        if (label != null) return
        this.manager = manager
        val dp = activity.resources.displayMetrics.density
        val view = TextView(activity.applicationContext).apply {
            setTextColor(Color.parseColor("#D9D9D9"))
            setTextSize(2, 10f)
            typeface = Typeface.MONOSPACE
            setBackgroundColor(Color.parseColor("#E6101820"))
            setPadding((8 * dp).toInt(), (6 * dp).toInt(), (8 * dp).toInt(), (6 * dp).toInt())
            contentDescription = title
            setOnClickListener { hide() }
        }
        val params = FrameLayout.LayoutParams((290 * dp).toInt(), -2).apply {
            gravity = 8388661
            topMargin = (topMarginDp * dp).toInt()
            rightMargin = (12 * dp).toInt()
        }
        label = view
        if (!DebugPanelHost.INSTANCE.attach(activity, view, params)) {
            hide()
            return
        }
        handler.post(refresh)
    }

    private fun hide() {
        handler.removeCallbacks(refresh)
        label?.let { DebugPanelHost.INSTANCE.detach(it) }
        label = null
        manager = null
    }

    private fun render() {
        val text = manager?.let { runCatching { describe(it) }.getOrNull() } ?: "SDK not initialized"
        label?.text = "$title\n$text"
    }
}
