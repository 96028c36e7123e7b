/*
 * Declares the callbacks the ads layer raises over an ad's life. A check runs before display,
 * followed by events for caching, display, impression, click, reward and close, plus display
 * failures. A separate group covers banners and reports placement and size.
 */
package adsmanager.core.api;

import adsmanager.core.mediation.WildAdInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.coroutines.Continuation;


public interface IAdsDelegate {
   /**
    * The Continuation parameter makes this a Kotlin suspend function whose completed result is an
    * AdError. The Object return can also be the coroutine suspension marker.
    */
   @Nullable
   Object evaluateDisplayAttempt(@NotNull AdType adType, @NotNull String placement, @NotNull Continuation<? super AdError> continuation);

   void adRewarded(@NotNull AdOpportunityData opportunity);

   void adDisplayed(@NotNull AdOpportunityData opportunity);

   /**
    * Gets both the error and the opportunity that failed, whereas bannerAdFailedToLoad gets only
    * the placement.
    */
   void adDisplayFailed(@NotNull AdError error, @NotNull AdOpportunityData opportunity);

   void adCached(@NotNull WildAdInfo adInfo);

   /** A cached ad is worth at least the configured high-value revenue. */
   void highValueAdCached(@NotNull WildAdInfo adInfo);

   void adClosed(@NotNull AdOpportunityData opportunity);

   void adClicked(@NotNull AdOpportunityData opportunity);

   void adImpression(@NotNull WildAdInfo adInfo, @NotNull String placement);

   void bannerAdFailedToLoad(@NotNull AdError error, @NotNull String placement);

   void bannerAdLoaded(@NotNull WildAdInfo adInfo, @NotNull String placement, @NotNull BannerAdSize size);

   void bannerAdShown(@NotNull WildAdInfo adInfo, @NotNull String placement, @NotNull BannerAdSize size);

   void bannerAdResized(@NotNull WildAdInfo adInfo, @NotNull String placement, @NotNull BannerAdSize size);
}
