package com.beltatia.platform_unity.wildlife_ads;

import org.jetbrains.annotations.NotNull;

/**
 * One listener interface per ad lifecycle event. Every String and array parameter is declared
 * NotNull, so implementers are expected to receive non-null values.
 */
public interface IAdsDelegateCallbacks {
    interface AdClickedCallback {
        /**
         * Clicked, closed, displayed and rewarded share this exact parameter list. One
         * implementation body can serve all four, but only if the lists are changed together.
         */
        void onAdClicked(int type, double ts, @NotNull String _sessionId, int placement,
                         @NotNull String meta, @NotNull String device, @NotNull String version,
                         @NotNull String trace, @NotNull String email);
    }

    interface AdClosedCallback {
        void onAdClosed(int type, double ts, @NotNull String _sessionId, int placement,
                        @NotNull String meta, @NotNull String device, @NotNull String version,
                        @NotNull String trace, @NotNull String email);
    }

    interface AdDisplayedCallback {
        void onAdDisplayed(int type, double ts, @NotNull String _sessionId, int placement,
                           @NotNull String meta, @NotNull String device, @NotNull String version,
                           @NotNull String trace, @NotNull String email);
    }

    interface AdDisplayFailedCallback {
        /**
         * A display failure carries a different list from the other events. It has a numeric code
         * and errorType with their messages, plus creative and request ids, in place of the
         * timestamp and placement.
         */
        void onAdDisplayFailed(int type, @NotNull String adName, int code, double value,
                               @NotNull String message, int errorType, @NotNull String errorMessage,
                               @NotNull String creativeId, @NotNull String requestId,
                               @NotNull String session, @NotNull String config);
    }

    interface AdRewardedCallback {
        void onAdRewarded(int type, double ts, @NotNull String _sessionId, int placement,
                          @NotNull String meta, @NotNull String device, @NotNull String version,
                          @NotNull String trace, @NotNull String email);
    }

    interface AdImpressionCallback {
        /**
         * An impression adds a value, request and creative ids, and two string arrays after the
         * common type, ts and placement prefix.
         */
        void onAdImpression(int type, double ts, @NotNull String userId, int placement, double value,
                            @NotNull String requestId, @NotNull String creativeId,
                            @NotNull String[] fNecessary, @NotNull String[] fInterstitial,
                            int durationMs, int significance, @NotNull String localId,
                            @NotNull String gameId);
    }

    interface AdCachedCallback {
        void onAdCached(int type, double ts, @NotNull String risk, int platform, double security,
                        @NotNull String currency, @NotNull String zone, @NotNull String[] match,
                        @NotNull String[] results, int health, int appLimitNecessary,
                        @NotNull String interval);
    }

    interface HighValueAdCachedCallback {
        /** The cached ad as one line of the bridge's '|' ad-info format. */
        void onHighValueAdCached(@NotNull String adInfo);
    }

    interface BannerAdLoadedCallback {
        /**
         * Loaded, shown and resized take the same 25 parameters in the same order. The only
         * difference is the name of the 21st parameter, rakka here and kill in the other two. Keep
         * the three in step when changing any of them.
         */
        void onBannerAdLoaded(int type, double name, @NotNull String description, int series,
                               double categ, @NotNull String metadata, @NotNull String current,
                               @NotNull String[] inTime, @NotNull String[] onlySince, int match,
                               int results, @NotNull String birthPlace, @NotNull String height,
                               double weight, double planet, int quality, int barnu,
                               double rating, double forman, int sam, int rakka,
                               double dinamo, double citra, int approved, int uploaded);
    }

    interface BannerAdFailedToLoadCallback {
        /**
         * A banner load failure passes only the type, a message and the unit string, not the
         * 25-value list.
         */
        void  onBannerAdFailedToLoad(int type, @NotNull String message, @NotNull String unit);
    }

    interface BannerAdShownCallback {
        void onBannerAdShown(int type, double name, @NotNull String description, int series,
                              double categ, @NotNull String metadata, @NotNull String current,
                              @NotNull String[] inTime, @NotNull String[] onlySince, int match,
                              int results, @NotNull String birthPlace, @NotNull String height,
                              double weight, double planet, int quality, int barnu,
                              double rating, double forman, int sam, int kill,
                              double dinamo, double citra, int approved, int uploaded);
    }

    interface BannerAdResizedCallback {
        void onBannerAdResized(int type, double name, @NotNull String description, int series,
                               double categ, @NotNull String metadata, @NotNull String current,
                               @NotNull String[] inTime, @NotNull String[] onlySince, int match,
                               int results, @NotNull String birthPlace, @NotNull String height,
                               double weight, double planet, int quality, int barnu,
                               double rating, double forman, int sam, int kill,
                               double dinamo, double citra, int approved, int uploaded);
    }

    interface EvaluateDisplayAttemptCallback {
        /**
         * This is the only callback here that returns a value. The implementer supplies the
         * boolean for the given type and ad unit id.
         */
        boolean evaluateDisplayAttempt(int type, @NotNull String adUnitId);
    }
}
