/*
 * Supplies install and session facts to the platform wrapper interface by reading them through the
 * analytics library's info retriever with the held Context, and forwards analytics events to the
 * analytics manager singleton. The activation date arrives as text and is turned into epoch
 * seconds here. The setters accept values but keep no state.
 */
package adsmanager.core.legacy;

import adsmanager.core.api.IPlatformWrapper;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public final class TFGLegacyWrapper
implements IPlatformWrapper {
    @NotNull
    private final Context context;

    public TFGLegacyWrapper(@NotNull Context context) {
        this.context = context;
    }

    /**
     * Looks up the singleton on every call instead of caching it in a field.
     */
    private final AnalyticsManager getAnalytics() {
        AnalyticsManager.Companion companion = AnalyticsManager.Companion;
        return companion.getInstance();
    }

    @Override
    public int getActivateDateTimestamp() {
        String activationDate = AnalyticsInfoRetriever.getActivationDate(this.context);
        // Any parse failure, including a malformed or missing date string, falls through to the
        // catch and yields 0, the same value as a null parse result.
        try {
            // Locale.US keeps digit parsing independent of the device locale, and UTC makes the
            // result midnight UTC of that day rather than local midnight.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = dateFormat.parse(activationDate);
            // Milliseconds are divided by 1000 to get whole epoch seconds before narrowing to int.
            return date == null ? 0 : (int)(date.getTime() / 1000L);
        }
        catch (Exception exception) {
            return 0;
        }
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @Override
    @NotNull
    public String getFirstInstallId() {
        return AnalyticsInfoRetriever.getFirstInstallId(this.context);
    }

    @Override
    public int getSessionCount() {
        return (int)AnalyticsInfoRetriever.getSessionCount(this.context);
    }

    @Override
    public boolean isFirstSession() {
        return AnalyticsInfoRetriever.isFirstRun(this.context);
    }

    @Override
    public void sendAnalyticsEvent(@NotNull String event, @NotNull Map<String, String> params) {
        this.getAnalytics().sendEvent(event, params);
    }

    @Override
    public void setActivateDateTimestamp(int timestamp) {
    }

    @Override
    public void setFirstInstallId(@NotNull String id) {
    }

    @Override
    public void setSessionCount(int count) {
    }
}
