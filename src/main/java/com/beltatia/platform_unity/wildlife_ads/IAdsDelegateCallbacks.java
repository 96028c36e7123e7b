/*
 * Declares thirteen single-method callback interfaces, one per ad event, for a delegate to
 * implement. Clicked, closed, displayed and rewarded events pass nine values. A display failure
 * adds an error code and message in front of those. Cache and impression events pass a network
 * record. Banner loaded, shown and resized add placement and geometry to that record. Load
 * failures, high-value caching and the display-attempt check each take a short list of their own.
 * Arguments are positional, so an implementation must match each order exactly.
 */
package com.beltatia.platform_unity.wildlife_ads;

import org.jetbrains.annotations.NotNull;

public interface IAdsDelegateCallbacks {
    /**
     * Clicked, closed, displayed and rewarded take the same nine values in the same order:
     * mediationId and revenue first, then placementId third. In IAdCallbacks the placement comes
     * first, so values cannot be forwarded between the two sets of interfaces without reordering.
     */
    interface AdClickedCallback {
        void onAdClicked(int mediationId, double revenue, @NotNull String placementId, int adType,
                         @NotNull String opportunityId, @NotNull String strategy, @NotNull String cachedInterstitials,
                         @NotNull String cachedRewarded, @NotNull String displayed);
    }

    interface AdClosedCallback {
        void onAdClosed(int mediationId, double revenue, @NotNull String placementId, int adType,
                        @NotNull String opportunityId, @NotNull String strategy, @NotNull String cachedInterstitials,
                        @NotNull String cachedRewarded, @NotNull String displayed);
    }

    interface AdDisplayedCallback {
        void onAdDisplayed(int mediationId, double revenue, @NotNull String placementId, int adType,
                           @NotNull String opportunityId, @NotNull String strategy, @NotNull String cachedInterstitials,
                           @NotNull String cachedRewarded, @NotNull String displayed);
    }

    interface AdDisplayFailedCallback {
        /**
         * A display failure puts the error code and message in front of the nine values that the
         * other events pass.
         */
        void onAdDisplayFailed(int errorCode, @NotNull String errorMessage, int mediationId, double revenue,
                               @NotNull String placementId, int adType, @NotNull String opportunityId,
                               @NotNull String strategy, @NotNull String cachedInterstitials,
                               @NotNull String cachedRewarded, @NotNull String displayed);
    }

    interface AdRewardedCallback {
        void onAdRewarded(int mediationId, double revenue, @NotNull String placementId, int adType,
                          @NotNull String opportunityId, @NotNull String strategy, @NotNull String cachedInterstitials,
                          @NotNull String cachedRewarded, @NotNull String displayed);
    }

    interface AdImpressionCallback {
        /**
         * An impression passes the values of onAdCached, with the placement added last.
         */
        void onAdImpression(int mediationId, double bidFloor, @NotNull String networkName, int network, double revenue,
                            @NotNull String precision, @NotNull String adUnitId,
                            @NotNull String[] paramKeys, @NotNull String[] paramValues,
                            int adType, int servedAdType, @NotNull String creativeId,
                            @NotNull String placement);
    }

    /**
     * A cache record carries the network both as a name string and as an int. Its extra parameters
     * arrive as two String arrays, paramKeys and paramValues, rather than as a map. adType and
     * servedAdType are passed as separate ints.
     */
    interface AdCachedCallback {
        void onAdCached(int mediationId, double bidFloor, @NotNull String networkName, int network, double revenue,
                        @NotNull String precision, @NotNull String adUnitId, @NotNull String[] paramKeys,
                        @NotNull String[] paramValues, int adType, int servedAdType,
                        @NotNull String creativeId);
    }

    interface HighValueAdCachedCallback {
        /** The cached ad as one line of the bridge's '|' ad-info format. */
        void onHighValueAdCached(@NotNull String adInfo);
    }

    interface BannerAdLoadedCallback {
        /**
         * Loaded, shown and resized take the same 25 parameters in the same order. Keep the three
         * in step when changing any of them.
         */
        void onBannerAdLoaded(int mediationId, double bidFloor, @NotNull String networkName, int network,
                               double revenue, @NotNull String precision, @NotNull String adUnitId,
                               @NotNull String[] paramKeys, @NotNull String[] paramValues, int adType,
                               int servedAdType, @NotNull String creativeId, @NotNull String placement,
                               double creativeWidth, double creativeHeight, int creativeWidthPx, int creativeHeightPx,
                               double displayedWidth, double displayedHeight, int displayedWidthPx, int displayedHeightPx,
                               double offsetX, double offsetY, int offsetXPx, int offsetYPx);
    }

    interface BannerAdFailedToLoadCallback {
        /**
         * A load failure carries only a type, a message and a unit string, none of the ad values
         * that the other banner events pass.
         */
        void  onBannerAdFailedToLoad(int type, @NotNull String message, @NotNull String unit);
    }

    /**
     * The 25 parameters are the 12 of onAdCached, then placement, then 12 geometry values. The
     * geometry covers the creative, the displayed area and the offset, each given as two doubles
     * followed by the same two measures as pixel ints.
     */
    interface BannerAdShownCallback {
        void onBannerAdShown(int mediationId, double bidFloor, @NotNull String networkName, int network,
                              double revenue, @NotNull String precision, @NotNull String adUnitId,
                              @NotNull String[] paramKeys, @NotNull String[] paramValues, int adType,
                              int servedAdType, @NotNull String creativeId, @NotNull String placement,
                              double creativeWidth, double creativeHeight, int creativeWidthPx, int creativeHeightPx,
                              double displayedWidth, double displayedHeight, int displayedWidthPx, int displayedHeightPx,
                              double offsetX, double offsetY, int offsetXPx, int offsetYPx);
    }

    interface BannerAdResizedCallback {
        void onBannerAdResized(int mediationId, double bidFloor, @NotNull String networkName, int network,
                               double revenue, @NotNull String precision, @NotNull String adUnitId,
                               @NotNull String[] paramKeys, @NotNull String[] paramValues, int adType,
                               int servedAdType, @NotNull String creativeId, @NotNull String placement,
                               double creativeWidth, double creativeHeight, int creativeWidthPx, int creativeHeightPx,
                               double displayedWidth, double displayedHeight, int displayedWidthPx, int displayedHeightPx,
                               double offsetX, double offsetY, int offsetXPx, int offsetYPx);
    }

    /**
     * This is the only callback in this set with a return value; every other method here returns
     * void.
     */
    interface EvaluateDisplayAttemptCallback {
        boolean evaluateDisplayAttempt(int type, @NotNull String adUnitId);
    }
}
