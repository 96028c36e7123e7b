/* Stand-in for the AppLovin MAX SDK (no registry serves it): the SDK's settings, kept as given. */
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters only store values here; unlike the SDK, verbose logging and muting change no logging or
 * ad audio.
 */
public final class AppLovinSdkSettings {
    private boolean verboseLogging;
    private String userIdentifier;
    private boolean muted;
    private boolean failAdDisplayIfDontKeepActivities;
    private final Map<String, String> extraParameters = new HashMap<>();

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setShouldFailAdDisplayIfDontKeepActivitiesIsEnabled(boolean enabled) {
        this.failAdDisplayIfDontKeepActivities = enabled;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
