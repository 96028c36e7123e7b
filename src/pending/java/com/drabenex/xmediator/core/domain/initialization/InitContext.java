/*
 * Read-only view of initialization data: the current state, the ad configuration, the app id and
 * the init settings.
 */
package com.drabenex.xmediator.core.domain.initialization;

import com.drabenex.xmediator.core.api.entities.InitSettings;
import com.drabenex.xmediator.core.domain.adrepository.entities.AdConfig;
import com.drabenex.xmediator.core.domain.initialization.entities.InitState;

public interface InitContext {
    InitState getState();

    AdConfig getAdConfig();

    String getAppId();

    InitSettings getSettings();
}
