/*
 * Presenter whose show, hide and pause accept calls and do nothing; because it holds no state, one
 * shared instance serves every caller.
 */
package adsmanager.core.offline;

import adsmanager.core.configuration.OfflineBypassConfig;

import org.jetbrains.annotations.NotNull;

/** Popup presenter that does nothing. */
public final class NoBlockingPopup implements BlockingPopup {
    public static final NoBlockingPopup INSTANCE = new NoBlockingPopup();

    private NoBlockingPopup() {
    }

    @Override
    public void show(@NotNull final OfflineBypassConfig config) {
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }
}
