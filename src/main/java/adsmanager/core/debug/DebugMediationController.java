/*
 * Wraps another mediation controller and forwards every call to it unchanged, so the debug layer
 * can sit in front of the real controller without changing its behaviour. The one exception is
 * initialize, which first checks SdkDebugHooks and can fail before the wrapped controller is
 * reached. All state lives in the wrapped controller and this class holds only the reference, so
 * snapshots, readiness checks and show results seen through it are exactly the wrapped
 * controller's.
 */
package adsmanager.core.debug;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.api.AdError;
import adsmanager.core.api.AdOpportunityData;
import adsmanager.core.api.AdType;
import adsmanager.core.api.BannerAdSize;
import adsmanager.core.api.BannerPositions;
import adsmanager.core.api.IAdsDelegate;
import adsmanager.core.api.IWildAdsMetadata;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.internal.LoadTimelineRecorder;
import adsmanager.core.mediation.AdUnitLoadStateSnapshot;
import adsmanager.core.mediation.CacheLimitDebugSnapshot;
import adsmanager.core.mediation.IMediationController;
import adsmanager.core.mediation.WildAdInfo;

import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DebugMediationController implements IMediationController {
   /**
    * The controller that does the real work; every method here ends in a call on it, and it is
    * never replaced after construction.
    */
   @NotNull
   private final IMediationController delegate;

   /**
    * Callers build the wrapper around an existing controller and use the wrapper in its place;
    * passing a wrapper in as its own delegate would make every call recurse until the stack
    * overflows.
    */
   public DebugMediationController(@NotNull IMediationController delegate) {
      this.delegate = delegate;
   }

   @Override
   public void destroyBanner() {
      this.delegate.destroyBanner();
   }

   @Override
   public void destroyHostedBanner(@NotNull String adUnitId) {
      this.delegate.destroyHostedBanner(adUnitId);
   }

   /**
    * A null snapshot is passed straight back; the wrapper adds no fallback value.
    */
   @Override
   @Nullable
   public BannerAdjustedDebugSnapshot getBannerAdjustedDebugSnapshot() {
      return this.delegate.getBannerAdjustedDebugSnapshot();
   }

   @Override
   @NotNull
   public List<CacheLimitDebugSnapshot> getCacheLimitDebugSnapshots() {
      return this.delegate.getCacheLimitDebugSnapshots();
   }

   @Override
   @Nullable
   public BannerAdSize getDisplayedBannerSize() {
      return this.delegate.getDisplayedBannerSize();
   }

   @Override
   @Nullable
   public BannerAdSize getDisplayedHostedBannerSize(@NotNull String adUnitId) {
      return this.delegate.getDisplayedHostedBannerSize(adUnitId);
   }

   @Override
   @NotNull
   public List<String> getInterstitialAdUnitIds() {
      return this.delegate.getInterstitialAdUnitIds();
   }

   @Override
   @NotNull
   public String getLoadBehavior() {
      return this.delegate.getLoadBehavior();
   }

   @Override
   @NotNull
   public List<AdUnitLoadStateSnapshot> getLoadStateSnapshots() {
      return this.delegate.getLoadStateSnapshots();
   }

   @Override
   @NotNull
   public List<LoadTimelineRecorder.Entry> getLoadTimeline() {
      return this.delegate.getLoadTimeline();
   }

   @Override
   @NotNull
   public MediationId getMediationId() {
      return this.delegate.getMediationId();
   }

   @Override
   @NotNull
   public List<WildAdInfo> getPrioritizedInterstitialAds() {
      return this.delegate.getPrioritizedInterstitialAds();
   }

   @Override
   @NotNull
   public List<WildAdInfo> getPrioritizedRewardedAds() {
      return this.delegate.getPrioritizedRewardedAds();
   }

   @Override
   @NotNull
   public List<String> getRewardedAdUnitIds() {
      return this.delegate.getRewardedAdUnitIds();
   }

   @Override
   @Nullable
   public WildAdInfo getSpecificAdInfo(@NotNull String adUnitId, @NotNull AdType adType) {
      return this.delegate.getSpecificAdInfo(adUnitId, adType);
   }

   /**
    * The threshold is passed on as given and no price rule is applied here, so a forced ad
    * behavior armed in SdkDebugHooks does not change this answer.
    */
   @Override
   public boolean hasCachedAdWorth(double fixedMinPrice) {
      return this.delegate.hasCachedAdWorth(fixedMinPrice);
   }

   @Override
   public void hideBanner() {
      this.delegate.hideBanner();
   }

   @Override
   public void hideHostedBanner(@NotNull String adUnitId) {
      this.delegate.hideHostedBanner(adUnitId);
   }

   @Override
   @Nullable
   public Object initialize(@NotNull WildAdsConfig newConfig, @Nullable IAdsDelegate delegate, @NotNull Continuation<? super Unit> completion) throws AdError.FailedToInitializeMediation, AdError.MediationNotAvailable {
      // This runs before any initialization work. With the forced mediation error switched on, the
      // call throws FailedToInitializeMediation at once and the wrapped controller never sees the
      // new config, so callers get the same error type as from a real failed init.
      SdkDebugHooks.INSTANCE.maybeThrowForcedMediationError();
      // Here this.delegate is the wrapped controller, while the parameter named delegate is the
      // app's ads delegate and is handed through untouched. The same continuation is passed on, so
      // the wrapped coroutine resumes the caller directly when it finishes.
      Object result = this.delegate.initialize(newConfig, delegate, completion);
      // The suspended marker must be returned as it is so the caller stays parked. Any other
      // result means the wrapped init finished at once, and it is reported as Unit whatever value
      // it produced.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   @Override
   public boolean isInterstitialAdReady(@NotNull String adUnitId) {
      return this.delegate.isInterstitialAdReady(adUnitId);
   }

   @Override
   public boolean isInterstitialAdUnitLoaded(@NotNull String adUnitId) {
      return this.delegate.isInterstitialAdUnitLoaded(adUnitId);
   }

   @Override
   public boolean isRewardedAdCached() {
      return this.delegate.isRewardedAdCached();
   }

   @Override
   public boolean isRewardedAdReady(@NotNull String adUnitId) {
      return this.delegate.isRewardedAdReady(adUnitId);
   }

   @Override
   public boolean isRewardedAdUnitLoaded(@NotNull String adUnitId) {
      return this.delegate.isRewardedAdUnitLoaded(adUnitId);
   }

   @Override
   public boolean isShowingFullScreenAd() {
      return this.delegate.isShowingFullScreenAd();
   }

   @Override
   @Nullable
   public Boolean isStoreReviewGuardOpen() {
      return this.delegate.isStoreReviewGuardOpen();
   }

   @Override
   public boolean launchCreativeCheckDashboard() {
      return this.delegate.launchCreativeCheckDashboard();
   }

   /**
    * Checked errors such as MediationNotInitialized come straight from the wrapped controller; the
    * wrapper adds none of its own for loads.
    */
   @Override
   public void loadInterstitialAdUnit(@NotNull String adUnitId) throws AdError.IncompatibleConfig, AdError.MediationNotInitialized {
      this.delegate.loadInterstitialAdUnit(adUnitId);
   }

   @Override
   public void loadRewardedAdUnit(@NotNull String adUnitId) throws AdError.IncompatibleConfig, AdError.MediationNotInitialized {
      this.delegate.loadRewardedAdUnit(adUnitId);
   }

   @Override
   public void onConfigurationChanged(@NotNull WildAdsConfig config) {
      this.delegate.onConfigurationChanged(config);
   }

   @Override
   public void onConsentChanged() {
      this.delegate.onConsentChanged();
   }

   @Override
   public void rearmStoreReviewGuard() {
      this.delegate.rearmStoreReviewGuard();
   }

   @Override
   public void reevaluateBanner() {
      this.delegate.reevaluateBanner();
   }

   @Override
   public void refuseHostedBanners(@NotNull AdError error) {
      this.delegate.refuseHostedBanners(error);
   }

   @Override
   public void setMetadata(@NotNull IWildAdsMetadata metadata) {
      this.delegate.setMetadata(metadata);
   }

   @Override
   public void setOnFullScreenAdCached(@NotNull Function0<Unit> listener) {
      this.delegate.setOnFullScreenAdCached(listener);
   }

   /**
    * A null result is returned unchanged; the wrapper does not turn it into an error.
    */
   @Override
   @Nullable
   public AdError showBanner(@NotNull BannerPositions position) {
      return this.delegate.showBanner(position);
   }

   /**
    * The callbacks are handed on as the same objects, so show and reward events reach the caller
    * without passing through the wrapper.
    */
   @Override
   public void showFullScreenAd(@NotNull AdOpportunityParams params, @Nullable Function1<? super AdOpportunityData, Unit> onShowEvent, @Nullable Function1<? super AdOpportunityData, Unit> onRewardEvent, @NotNull Function2<? super AdError, ? super AdOpportunityParams, Unit> onShowCallback) {
      this.delegate.showFullScreenAd(params, onShowEvent, onRewardEvent, onShowCallback);
   }

   @Override
   @Nullable
   public AdError showHostedBanner(@NotNull String adUnitId, @NotNull ViewGroup container, @Nullable Function1<? super AdError, Unit> onShowEvent) {
      return this.delegate.showHostedBanner(adUnitId, container, onShowEvent);
   }

   /**
    * The simulation switches are answered by the wrapped controller, and the boolean it returns is
    * reported unchanged.
    */
   @Override
   public boolean simulateCreativeCloseOnNextRewarded(long closeAfterDelayMs) {
      return this.delegate.simulateCreativeCloseOnNextRewarded(closeAfterDelayMs);
   }

   @Override
   public boolean simulateExpiredReload(@NotNull String adUnitId, @NotNull AdType adType, boolean attachForcedErrorCauseToReloadFailure) {
      return this.delegate.simulateExpiredReload(adUnitId, adType, attachForcedErrorCauseToReloadFailure);
   }

   @Override
   public void startCachingVideoAds() {
      this.delegate.startCachingVideoAds();
   }

   @Override
   public void trackAppEvent(@NotNull String eventName, @NotNull Map<String, String> details) {
      this.delegate.trackAppEvent(eventName, details);
   }

   /**
    * The no-argument overload is forwarded separately from the per-ad-unit one, so each reaches
    * the matching method on the wrapped controller.
    */
   @Override
   public boolean isInterstitialAdReady() {
      return this.delegate.isInterstitialAdReady();
   }
}
