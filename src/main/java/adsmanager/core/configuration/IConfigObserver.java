package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;

/**
 * Observer interface for configuration updates.
 * Implement to react to configuration changes.
 */
public interface IConfigObserver {
    /**
     * Called when configuration is updated.
     *
     * @param configuration The updated configuration
     */
    void onConfigurationChanged(@NotNull WildAdsConfig configuration);
}
