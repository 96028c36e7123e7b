/*
 * Passes remote config updates on to the notification manager. Only the finished callback does any
 * work: it starts a new thread that reads the "TFGNotifications" entry and hands it to
 * NotificationManager.setConfig. The started, failed and unnecessary callbacks are left empty.
 */
package com.eldatec.libs.notifications;

import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.UpdateListener;

public final class ConfigUpdateListener implements UpdateListener {

    final RemoteConfig remoteConfig;
    final NotificationManager manager;

    public ConfigUpdateListener(RemoteConfig remoteConfig, NotificationManager manager) {
        this.remoteConfig = remoteConfig;
        this.manager = manager;
    }

    @Override
    public void onUpdateUnnecessary() {
    }

    @Override
    public void onUpdateFailed() {
    }

    @Override
    public void onUpdateStarted() {
    }

    @Override
    public void onUpdateFinished() {
        new Thread(() -> {
            final NotificationConfig config = (NotificationConfig) remoteConfig.getData("TFGNotifications");
            // When the entry is missing, the current config stays as it is, because setConfig
            // needs a non-null config.
            if (config != null) {
                manager.setConfig(config);
            }
        }).start();
    }

}
