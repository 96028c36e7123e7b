/*
 * Declares the callback shapes for ad events, banner errors and offline-bypass changes. Each ad
 * event passes nine values in a fixed order: placement, mediation id, revenue, ad type,
 * opportunity id, strategy, and three strings named cachedInterstitials, cachedRewarded and
 * displayed. DisplayedCallback splits an outcome into success and error paths. The banner error
 * and offline-bypass callbacks take short parameter lists of their own.
 */
package com.beltatia.platform_unity.wildlife_ads;

import org.jetbrains.annotations.NotNull;

public interface IAdCallbacks {
    /**
     * The nine parameters match DisplayedCallback.onSuccess in order and type, so one handler
     * shape can serve both.
     */
    interface AdInfoCallback {
        void onCallback(
                @NotNull String placement,
                int mediationId,
                double revenue,
                int adType,
                @NotNull String opportunityId,
                @NotNull String strategy,
                @NotNull String cachedInterstitials,
                @NotNull String cachedRewarded,
                @NotNull String displayed
        );
    }

    interface DisplayedCallback {
        void onSuccess(
                @NotNull String placement,
                int mediationId,
                double revenue,
                int adType,
                @NotNull String opportunityId,
                @NotNull String strategy,
                @NotNull String cachedInterstitials,
                @NotNull String cachedRewarded,
                @NotNull String displayed
        );

        /**
         * Takes the same nine values as onSuccess, in the same order, followed by the error code
         * and message. Keep both lists aligned when adding a field.
         */
        void onError(
                @NotNull String placement,
                int mediationId,
                double revenue,
                int adType,
                @NotNull String opportunityId,
                @NotNull String strategy,
                @NotNull String cachedInterstitials,
                @NotNull String cachedRewarded,
                @NotNull String displayed,
                int errorCode,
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
