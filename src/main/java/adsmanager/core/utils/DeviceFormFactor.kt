/*
 * Turns Android configuration and system-feature checks into one form-factor label. label gathers
 * the flags and hands them to classify, which picks the first true flag in a fixed priority order.
 */
package adsmanager.core.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

/**
 * Buckets the device into phone, tablet, tv, foldable or chromebook, with
 * "unknown" as the fallback when detection fails.
 */
internal object DeviceFormFactor {

    const val UNKNOWN = "unknown"

    /** Classification is a pure function of the detected flags. */
    fun classify(
        isTv: Boolean = false,
        isChromebook: Boolean = false,
        isFoldable: Boolean = false,
        isTablet: Boolean = false
    ): String = when {
        // The order sets precedence: a Chromebook in TV UI mode reports tv, and a foldable with a
        // large screen reports foldable rather than tablet.
        isTv -> "tv"
        isChromebook -> "chromebook"
        isFoldable -> "foldable"
        isTablet -> "tablet"
        else -> "phone"
    }

    fun label(context: Context): String {
        val app = context.applicationContext
        return try {
            val pm = app.packageManager
            classify(
                isTv = isTelevision(app, pm),
                isChromebook = pm.hasSystemFeature(CHROME_OS_FEATURE),
                isFoldable = isFoldable(pm),
                isTablet = isTablet(app)
            )
        } catch (t: Throwable) {
            // Fall back to a plain phone/tablet reading, or "unknown" if that fails too.
            try {
                classify(isTablet = isTablet(app))
            } catch (t2: Throwable) {
                UNKNOWN
            }
        }
    }

    private fun isTablet(context: Context): Boolean {
        // Only the size bits of screenLayout count, so large or xlarge gives tablet and smaller
        // sizes fall through to phone.
        val size = context.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            size == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    private fun isTelevision(context: Context, pm: PackageManager): Boolean {
        // Either the television UI mode or the leanback feature alone is enough to report tv.
        val tvUi = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        return tvUi || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * The hinge-angle feature exists only from API 30 (R), so older devices always report not
     * foldable.
     */
    private fun isFoldable(pm: PackageManager): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)

    private const val CHROME_OS_FEATURE = "org.chromium.arc"
}
