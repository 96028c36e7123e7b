/*
 * A singleton holder whose two static wrap overloads null-check a configuration manager or
 * mediation controller and hand it straight back.
 */
package adsmanager.core;

import adsmanager.core.configuration.IConfigurationManager;
import adsmanager.core.mediation.IMediationController;

import org.jetbrains.annotations.NotNull;

public final class SdkSubsystems {
    @NotNull
    public static final SdkSubsystems INSTANCE = new SdkSubsystems();

    private SdkSubsystems() {}

    // Returns the given subsystem unchanged.
    @NotNull
    public static IConfigurationManager wrap(@NotNull IConfigurationManager manager) {
        // Calling getClass on a null reference throws NullPointerException, so a null argument
        // fails here rather than being returned.
        manager.getClass();
        return manager;
    }

    @NotNull
    public static IMediationController wrap(@NotNull IMediationController controller) {
        controller.getClass();
        return controller;
    }
}
