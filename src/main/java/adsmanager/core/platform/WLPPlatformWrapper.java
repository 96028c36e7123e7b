/*
 * Implements the platform wrapper using an activity and the analytics singleton. The first-run
 * flag and the activation date come from the legacy analytics info for that activity. The install
 * id and outgoing events go through the analytics manager. The session count always reads 0, and
 * the setters have empty bodies, so values written through them are not kept.
 */
package adsmanager.core.platform;

import adsmanager.core.api.IPlatformWrapper;

import android.app.Activity;

import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;
import com.beltatia.platform.services.analytics.AnalyticsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public final class WLPPlatformWrapper implements IPlatformWrapper {
    /**
     * Fetches the singleton on every call instead of holding it in a field.
     */
    private final AnalyticsManager getAnalytics() {
        return AnalyticsManager.Companion.getInstance();
    }

    @NotNull
    private final Activity activity;

    public WLPPlatformWrapper(@NotNull Activity activity) {
        this.activity = activity;
    }

    @NotNull
    public final Activity getActivity() {
        return activity;
    }

    @Override
    public int getSessionCount() {
        return 0;
    }

    @Override
    public boolean isFirstSession() {
        return AnalyticsInfoRetriever.getLegacyIsFirstRun(this.activity);
    }

    @Override
    public int getActivateDateTimestamp() {
        // Legacy activation date (yyyy-MM-dd, UTC) in epoch seconds; 0 when missing or unparsable
        String legacyActivationDate = AnalyticsInfoRetriever.getLegacyActivationDate(this.activity);
        long timestamp = 0L;
        try {
            // Locale.US keeps parsing independent of the device locale. UTC makes the same string
            // give the same timestamp on every device.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(legacyActivationDate);
            // Milliseconds are divided by 1000 to get seconds; for example, a parsed value of
            // 86400000 ms returns 86400.
            timestamp = date != null ? date.getTime() / 1000 : 0L;
        } catch (Exception e) {
        }
        // Any parse failure, including a null string, is caught above and leaves the value at 0.
        // The long is then narrowed to int seconds.
        return (int) timestamp;
    }

    @Override
    public void setSessionCount(int count) {
    }

    @Override
    public void setActivateDateTimestamp(int timestamp) {
    }

    @Override
    @NotNull
    public String getFirstInstallId() {
        return getAnalytics().getFIU();
    }

    @Override
    public void setFirstInstallId(@NotNull String id) {
    }

    @Override
    public void sendAnalyticsEvent(@NotNull String event, @NotNull Map<String, String> params) {
        getAnalytics().sendEvent(event, params);
    }
}
