/*
 * Makes chosen mediation network adapters unusable by giving each adapter class an
 * InterceptingClassLoader that refuses to load names beginning with that class's own name. The
 * caller passes short network keys to disableAdapters, which maps them through allLPAdapters,
 * stores the class names in disabledAdapters and then patches each one. Patching uses reflection
 * to load the class and overwrite the private classLoader field of its Class object. A failure on
 * one adapter is logged and the loop moves on to the next.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import android.util.Log
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.getDebugCategory

internal object AdapterDisabler {

    /**
     * Stays null until disableAdapters runs, and each call replaces the set rather than adding to
     * it.
     */
    private var disabledAdapters: Set<String>? = null

    fun disableAdapters(adaptersDisabled: Set<String>) {
        // Keys are matched exactly and any key missing from the map is dropped, so {"google",
        // "foo"} becomes just the AdMob adapter class name.
        val disabledAdaptersClass = adaptersDisabled.mapNotNull {
            allLPAdapters[it]
        }
        disabledAdapters = disabledAdaptersClass.toSet()
        // Has to run after the assignment above, because the loop reads disabledAdapters.
        applyCustomClassLoaderToSDK()
    }

    private fun applyCustomClassLoaderToSDK() {
        // Does nothing while disabledAdapters is still null.
        disabledAdapters?.forEach { adapter ->
            try {
                applyCustomClassloader(adapter)
            } catch (e: Exception) {
                XMediatorLogger.error(getDebugCategory()) {
                    "Failed to apply Custom ClassLoader for $adapter ${e.message}"
                }
            }
        }
    }

    private fun applyCustomClassloader(disableClass: String) {
        // Class.forName loads and initialises the adapter class. clazz.javaClass is
        // java.lang.Class, so the field looked up below belongs to the Class object itself.
        val clazz = Class.forName(disableClass)
        // Get the field of the class which holds the classLoader
        val classLoaderField =
            clazz.javaClass.getDeclaredField("classLoader").apply { isAccessible = true }
        // If the field already holds an InterceptingClassLoader, the custom classloader was already set,
        // so we don't need to set it again
        if (classLoaderField.get(clazz)?.javaClass == InterceptingClassLoader::class.java) {
            // Makes repeated disableAdapters calls a no-op for classes that are already patched.
            // The check compares the exact class, so a subclass of the loader would not match.
            return
        }
        // Get the system class loader
        val pathClassLoader: ClassLoader = ClassLoader.getSystemClassLoader()
        // Create an InterceptingClassLoader, which throws when the disabled adapter class is loaded
        val throwingClassLoader = InterceptingClassLoader(pathClassLoader, disableClass)
        // Set the classLoader field of the class to the custom classLoader
        classLoaderField.set(clazz, throwingClassLoader)
        XMediatorLogger.debug(getDebugCategory()) {
            "Custom ClassLoader set for $disableClass"
        }
        // Also writes to Android logcat under the tag "AdapterDisabler".
        Log.d("AdapterDisabler", "Custom ClassLoader set for $disableClass")
    }

    /**
     * Maps the keys that callers pass to fully qualified adapter class names.
     */
    private val allLPAdapters = mapOf(
        "applovin" to "com.ironsource.adapters.applovin.AppLovinAdapter",
        "aps" to "com.ironsource.adapters.aps.APSAdapter",
        "bidmachine" to "com.ironsource.adapters.bidmachine.BidMachineAdapter",
        "bigo" to "com.ironsource.adapters.bigo.BigoAdapter",
        "chartboost" to "com.ironsource.adapters.chartboost.ChartboostAdapter",
        "facebook" to "com.ironsource.adapters.facebook.FacebookAdapter",
        "google" to "com.ironsource.adapters.admob.AdMobAdapter",
        "hyprmx" to "com.ironsource.adapters.hyprmx.HyprMXAdapter",
        "inmobi" to "com.ironsource.adapters.inmobi.InMobiAdapter",
        "fyber" to "com.ironsource.adapters.fyber.FyberAdapter",
        "maio" to "com.ironsource.adapters.maio.MaioAdapter",
        "mintegral" to "com.ironsource.adapters.mintegral.MintegralAdapter",
        "mobilefuse" to "com.ironsource.adapters.MobileFuseAdapter",
        "moloco" to "com.ironsource.adapters.moloco.MolocoAdapter",
        "ogury" to "com.ironsource.adapters.ogury.OguryAdapter",
        "pangle" to "com.ironsource.adapters.pangle.PangleAdapter",
        "smaato" to "com.ironsource.adapters.smaato.SmaatoAdapter",
        "superawesome" to "com.ironsource.adapters.superawesome.SuperAwesomeAdapter",
        "unityads" to "com.ironsource.adapters.unityads.UnityAdsAdapter",
        "verve" to "com.ironsource.adapters.verve.VerveAdapter",
        "vkadnetwork" to "com.ironsource.adapters.mytarget.MyTargetAdapter",
        "vungle" to "com.ironsource.adapters.vungle.VungleAdapter",
        "yandex" to "com.ironsource.adapters.yandex.YandexAdapter",
    )
}
