/*
 * Shows, hides or pauses the blocking popup for an offline-bypass config.
 */
package adsmanager.core.offline;

import adsmanager.core.configuration.OfflineBypassConfig;

import org.jetbrains.annotations.NotNull;

public interface BlockingPopup {
    void show(@NotNull OfflineBypassConfig config);

    void hide();

    void pause();
}
