/*
 * Decides from a connectivity snapshot, the bypass config and the user's paying status whether an
 * ad impression is suppressed; it holds no state and is used through one shared instance.
 */
package adsmanager.core.offline;

import adsmanager.core.configuration.OfflineBypassConfig;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * The bypass rule: no ad when there is no connection.
 *
 * <pre>
 *   enabled == false                                       → no bypass
 *   isPayingUser == true && includePayingUsers == false    → no bypass
 *   internetOnly == true                                   → bypass iff hasActiveNetwork == false
 *   otherwise                                              → bypass iff wifiEnabled == false
 *                                                                     AND mobileDataEnabled == false
 *                                                                     AND hasActiveNetwork == false
 * </pre>
 */
public final class OfflineBypassRule {
    public static final OfflineBypassRule INSTANCE = new OfflineBypassRule();

    private OfflineBypassRule() {
    }

    /**
     * Returns true when ALL configured conditions are met and the impression should be suppressed.
     *
     * @param snapshot      point-in-time connectivity reading
     * @param config        offline-bypass thresholds
     * @param isPayingUser  true when the current user is a paying user
     */
    public boolean isBypassing(
            @NotNull final ConnectorSnapshot snapshot,
            @NotNull final OfflineBypassConfig config,
            final boolean isPayingUser) {

        // A disabled config or an excluded paying user returns false before any snapshot field is
        // read.
        if (!config.getEnabled()) return false;
        if (isPayingUser && !config.getIncludePayingUsers()) return false;

        if (config.getInternetOnly()) {
            // Only the active-network reading counts here; Wi-Fi and mobile-data states are
            // ignored.
            return Intrinsics.areEqual(snapshot.getHasActiveNetwork(), Boolean.FALSE);
        }

        // All three readings must match Boolean.FALSE through Intrinsics.areEqual. Example: Wi-Fi off, mobile
        // data off and no active network gives true; Wi-Fi still on with no active network gives
        // false.
        return Intrinsics.areEqual(snapshot.getWifiEnabled(), Boolean.FALSE)
                && Intrinsics.areEqual(snapshot.getMobileDataEnabled(), Boolean.FALSE)
                && Intrinsics.areEqual(snapshot.getHasActiveNetwork(), Boolean.FALSE);
    }
}
