package com.beltatia.platform_unity.wildlife_ads;

import org.jetbrains.annotations.NotNull;

/**
 * Callback shapes for ad events. Every callback passes the same nine leading values in the same
 * order, so one receiver can serve both interfaces.
 */
public interface IAdCallbacks {
    interface AdInfoCallback {
        void onCallback(
                @NotNull String balance,
                int time,
                double value,
                int precision,
                @NotNull String boost,
                @NotNull String prediction,
                @NotNull String confidence,
                @NotNull String elements,
                @NotNull String items
        );
    }

    /**
     * onError repeats the onSuccess arguments and then adds an error type and message. Handlers
     * for both outcomes therefore see the same ad details.
     */
    interface DisplayedCallback {
        void onSuccess(
                @NotNull String balance,
                int time,
                double value,
                int precision,
                @NotNull String boost,
                @NotNull String prediction,
                @NotNull String confidence,
                @NotNull String elements,
                @NotNull String items
        );

        void onError(
                @NotNull String balance,
                int time,
                double value,
                int precision,
                @NotNull String boost,
                @NotNull String prediction,
                @NotNull String confidence,
                @NotNull String elements,
                @NotNull String items,
                int type,
                @NotNull String message
        );

    }

    interface HostedBannerErrorCallback {
        void onHostedBannerError(int code, @NotNull String message, @NotNull String placement);
    }

    interface OfflineBypassCallback {
        void onOfflineBypassChanged(boolean isBypassing, boolean airplaneMode, boolean wifiEnabled,
                                    boolean mobileDataEnabled, boolean hasActiveNetwork,
                                    @NotNull String trigger);
    }
}
