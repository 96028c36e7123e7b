/*
 * Treats two offline-bypass configs as the same popup when title, message and button text are all
 * equal, compared null-safely, whatever their other settings.
 */
package adsmanager.core.offline;

import adsmanager.core.configuration.OfflineBypassConfig;

import java.util.Objects;

public final class AndroidBlockingPopupKt {
    public static final boolean hasSamePopupWords(OfflineBypassConfig offlineBypassConfig, OfflineBypassConfig offlineBypassConfig2) {
        return Objects.equals(offlineBypassConfig.getPopupTitle(), offlineBypassConfig2.getPopupTitle()) && Objects.equals(offlineBypassConfig.getPopupMessage(), offlineBypassConfig2.getPopupMessage()) && Objects.equals(offlineBypassConfig.getPopupButton(), offlineBypassConfig2.getPopupButton());
    }
}
