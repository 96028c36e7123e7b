package com.beltatia.platform.services.remoteconfig;

/**
 * Told on the main thread how each remote config update went.
 */
public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateUnnecessary();

    void onUpdateFailed();
}
