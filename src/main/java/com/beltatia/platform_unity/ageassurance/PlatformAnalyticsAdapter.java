/*
 * Implements the age assurance library's analytics interface by passing each event, with its name
 * and string properties unchanged, to the platform analytics manager. The target is looked up
 * through the static AnalyticsWrapper.instance at the moment of each call, not stored in the
 * adapter. The Companion holds no state.
 */
package com.beltatia.platform_unity.ageassurance;

import android.util.Log;

import com.beltatia.ageassurance.IAnalytics;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

/*
PlatformAnalyticsAdapter.java

Forwards age assurance analytics events to the platform analytics manager held by AnalyticsWrapper.
Events are dropped with a warning while that manager is not initialized.
*/
public final class PlatformAnalyticsAdapter implements IAnalytics {

    private static final String TAG = "PlatformAnalyticsAdapter";
    @NotNull
    public static final Companion Companion = new Companion(null);

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull Map<String, String> properties) {
        // getClass throws on a null name or map before the manager is looked up.
        eventName.getClass();

        properties.getClass();
        // Read on every call, so an adapter created before the wrapper set its instance still
        // delivers events sent afterwards.
        IAnalyticsManager analyticsManager = AnalyticsWrapper.instance;

        if (analyticsManager != null) {
            analyticsManager.sendEvent(eventName, properties);
        } else {
            Log.w(TAG, "AnalyticsWrapper.instance not initialized; dropping event '" + eventName + "'");
        }
    }

    /**
     * Has no members besides its constructors; the public one only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
