/*
 * Bridges ad lifecycle events from the ads manager to a set of optional callbacks, flattening each
 * event into ints, doubles, strings and string arrays. Every IAdsDelegate method here first logs
 * the event at DEBUG level. Then, if its matching callback was supplied, it converts enums to
 * fixed integer codes and ad lists to pipe-and-newline text through the shared COMPANION helper,
 * and calls that callback. A missing callback turns an event into a log-only no-op, except for
 * evaluateDisplayAttempt, which then allows display. Delegates hold no mutable state; the only
 * shared object is the single Companion built in the static initializer.
 */
package com.beltatia.platform_unity.wildlife_ads;

import adsmanager.core.api.AdError;
import adsmanager.core.api.AdNetwork;
import adsmanager.core.api.AdOpportunityData;
import adsmanager.core.api.AdType;
import adsmanager.core.api.BannerAdSize;
import adsmanager.core.api.IAdsDelegate;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.mediation.WildAdInfo;
import adsmanager.core.utils.WildLogger;

import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdCachedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdClickedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdClosedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdDisplayFailedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdDisplayedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdImpressionCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.AdRewardedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.BannerAdFailedToLoadCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.BannerAdLoadedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.BannerAdResizedCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.BannerAdShownCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback;
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks.HighValueAdCachedCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Each override reads exactly one callback field of matching name. All integer codes come from the
 * Companion mappers, so a receiver sees the same number for the same enum constant in every event.
 */
public final class UnityAdsDelegate implements IAdsDelegate {

  /**
   * Any of these may be null, and a null callback means its event is logged but not forwarded.
   * They are final and set once in the constructor, so a delegate's routing cannot change after it
   * is created.
   */
  @Nullable private final AdCachedCallback adCachedCallback;
  @Nullable private final AdClickedCallback adClickedCallback;
  @Nullable private final AdClosedCallback adClosedCallback;
  @Nullable private final AdDisplayedCallback adDisplayedCallback;
  @Nullable private final AdDisplayFailedCallback adDisplayFailedCallback;
  @Nullable private final AdRewardedCallback adRewardedCallback;
  @Nullable private final AdImpressionCallback adImpressionCallback;
  @Nullable private final BannerAdLoadedCallback bannerAdLoadedCallback;
  @Nullable private final BannerAdFailedToLoadCallback bannerAdFailedToLoadCallback;
  @Nullable private final BannerAdShownCallback bannerAdShownCallback;
  @Nullable private final BannerAdResizedCallback bannerAdResizedCallback;
  @Nullable private final EvaluateDisplayAttemptCallback evaluateDisplayAttemptCallback;
  @Nullable private final HighValueAdCachedCallback highValueAdCachedCallback;

  /**
   * Stores each callback exactly as given, with no null checks; pass null for events the receiver
   * does not handle.
   */
  public UnityAdsDelegate(
      @Nullable AdCachedCallback adCachedCallback,
      @Nullable AdClickedCallback adClickedCallback,
      @Nullable AdClosedCallback adClosedCallback,
      @Nullable AdDisplayedCallback adDisplayedCallback,
      @Nullable AdDisplayFailedCallback adDisplayFailedCallback,
      @Nullable AdRewardedCallback adRewardedCallback,
      @Nullable AdImpressionCallback adImpressionCallback,
      @Nullable BannerAdLoadedCallback bannerAdLoadedCallback,
      @Nullable BannerAdFailedToLoadCallback bannerAdFailedToLoadCallback,
      @Nullable BannerAdShownCallback bannerAdShownCallback,
      @Nullable BannerAdResizedCallback bannerAdResizedCallback,
      @Nullable EvaluateDisplayAttemptCallback evaluateDisplayAttemptCallback,
      @Nullable HighValueAdCachedCallback highValueAdCachedCallback) {
    this.adCachedCallback = adCachedCallback;
    this.adClickedCallback = adClickedCallback;
    this.adClosedCallback = adClosedCallback;
    this.adDisplayedCallback = adDisplayedCallback;
    this.adDisplayFailedCallback = adDisplayFailedCallback;
    this.adRewardedCallback = adRewardedCallback;
    this.adImpressionCallback = adImpressionCallback;
    this.bannerAdLoadedCallback = bannerAdLoadedCallback;
    this.bannerAdFailedToLoadCallback = bannerAdFailedToLoadCallback;
    this.bannerAdShownCallback = bannerAdShownCallback;
    this.bannerAdResizedCallback = bannerAdResizedCallback;
    this.evaluateDisplayAttemptCallback = evaluateDisplayAttemptCallback;
    this.highValueAdCachedCallback = highValueAdCachedCallback;
  }

  @Override
  public void adCached(@NotNull WildAdInfo wildAdInfo) {
    // Logging runs before the callback check, so every cached ad is logged whether or not a
    // callback is set.
    WildLogger.INSTANCE.log(
        "[Bridge] adCached ad_type=" + wildAdInfo.getAdType() + " mediation=" + wildAdInfo.getMediationId(), LogLevel.DEBUG);
    // The internal parameter map is read twice, once for keys and once for values, giving two
    // separate arrays. Both are built before the null check, so the work is done even when no
    // callback exists.
    String[] keys = wildAdInfo.getInternalParams().keySet().toArray(new String[0]);
    String[] values = wildAdInfo.getInternalParams().values().toArray(new String[0]);
    AdCachedCallback cb = adCachedCallback;
    if (cb != null) {
      // A MediationId constant without a case in mapMediationIdToInt throws
      // NoWhenBranchMatchedException here, so the callback is never reached for it.
      int mediationIdInt = COMPANION.mapMediationIdToInt(wildAdInfo.getMediationId());
      Double bidFloorValue = wildAdInfo.getBidFloor();
      // A missing bid floor reaches the callback as 0.0, so the receiver cannot tell it apart from
      // a real floor of zero.
      double bidFloor = bidFloorValue != null ? bidFloorValue.doubleValue() : 0.0;
      cb.onAdCached(
          mediationIdInt,
          bidFloor,
          wildAdInfo.getAdNetworkName(),
          COMPANION.mapAdNetworkToInt(wildAdInfo.getAdNetwork()),
          wildAdInfo.getRevenue(),
          wildAdInfo.getPrecision(),
          wildAdInfo.getAdUnitId(),
          keys,
          values,
          COMPANION.mapAdTypeToInt(wildAdInfo.getAdType()),
          COMPANION.mapServedAdTypeToInt(wildAdInfo.getServedAdType()),
          wildAdInfo.getCreativeId());
    }
  }

  @Override
  public void highValueAdCached(@NotNull WildAdInfo wildAdInfo) {
    WildLogger.INSTANCE.log("[Bridge] highValueAdCached revenue=" + wildAdInfo.getRevenue(), LogLevel.DEBUG);
    HighValueAdCachedCallback cb = highValueAdCachedCallback;
    if (cb != null) {
      // Sends the whole ad as a single pipe-joined entry, in the same format as each line of the
      // list serializations, instead of as separate arguments. The text is built only when a
      // callback exists.
      cb.onHighValueAdCached(Companion.serializeWildAdInfo(wildAdInfo).toString());
    }
  }

  /**
   * Forwards a click with its opportunity context: the placement, its ad type code, the
   * opportunity id and the impression strategy name. Three newline-joined lists follow, in the
   * order cached interstitials, cached rewarded ads, displayed ads. adClosed, adDisplayed and
   * adRewarded send the same nine values in the same order.
   */
  @Override
  public void adClicked(@NotNull AdOpportunityData eventData) {
    WildLogger.INSTANCE.log("[Bridge] adClicked placement=" + eventData.getPlacementId(), LogLevel.DEBUG);
    AdClickedCallback cb = adClickedCallback;
    if (cb != null) {
      cb.onAdClicked(
          COMPANION.mapMediationIdToInt(eventData.getMediationId()),
          eventData.getRevenue(),
          eventData.getPlacementId(),
          COMPANION.mapAdTypeToInt(eventData.getPlacementAdType()),
          eventData.getOpportunityId(),
          COMPANION.serializeStrategy(eventData),
          COMPANION.serializeWildAdInfoList(eventData.getCachedInterstitialAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getCachedRewardedAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getDisplayedAdInfos()));
    }
  }

  /**
   * Same argument layout as adClicked; the receiver can tell the two events apart only by which
   * callback is called.
   */
  @Override
  public void adClosed(@NotNull AdOpportunityData eventData) {
    WildLogger.INSTANCE.log("[Bridge] adClosed placement=" + eventData.getPlacementId(), LogLevel.DEBUG);
    AdClosedCallback cb = adClosedCallback;
    if (cb != null) {
      cb.onAdClosed(
          COMPANION.mapMediationIdToInt(eventData.getMediationId()),
          eventData.getRevenue(),
          eventData.getPlacementId(),
          COMPANION.mapAdTypeToInt(eventData.getPlacementAdType()),
          eventData.getOpportunityId(),
          COMPANION.serializeStrategy(eventData),
          COMPANION.serializeWildAdInfoList(eventData.getCachedInterstitialAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getCachedRewardedAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getDisplayedAdInfos()));
    }
  }

  /**
   * Puts an integer error code and the error message in front of the nine values adClicked sends.
   */
  @Override
  public void adDisplayFailed(@NotNull AdError adError, @NotNull AdOpportunityData eventData) {
    WildLogger.INSTANCE.log(
        "[Bridge] adDisplayFailed placement=" + eventData.getPlacementId() + " reason=" + adError.getMessage(),
        LogLevel.DEBUG);
    AdDisplayFailedCallback cb = adDisplayFailedCallback;
    if (cb != null) {
      // The log above prints a null message as the text "null", while the callback receives an
      // empty string. The code comes from mapAdErrorToCode, for example 1 for AdNotReady and 99
      // for any unlisted subclass.
      cb.onAdDisplayFailed(
          COMPANION.mapAdErrorToCode(adError),
          adError.getMessage() != null ? adError.getMessage() : "",
          COMPANION.mapMediationIdToInt(eventData.getMediationId()),
          eventData.getRevenue(),
          eventData.getPlacementId(),
          COMPANION.mapAdTypeToInt(eventData.getPlacementAdType()),
          eventData.getOpportunityId(),
          COMPANION.serializeStrategy(eventData),
          COMPANION.serializeWildAdInfoList(eventData.getCachedInterstitialAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getCachedRewardedAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getDisplayedAdInfos()));
    }
  }

  /**
   * Same nine values, in the same order, as adClicked.
   */
  @Override
  public void adDisplayed(@NotNull AdOpportunityData eventData) {
    WildLogger.INSTANCE.log("[Bridge] adDisplayed placement=" + eventData.getPlacementId(), LogLevel.DEBUG);
    AdDisplayedCallback cb = adDisplayedCallback;
    if (cb != null) {
      cb.onAdDisplayed(
          COMPANION.mapMediationIdToInt(eventData.getMediationId()),
          eventData.getRevenue(),
          eventData.getPlacementId(),
          COMPANION.mapAdTypeToInt(eventData.getPlacementAdType()),
          eventData.getOpportunityId(),
          COMPANION.serializeStrategy(eventData),
          COMPANION.serializeWildAdInfoList(eventData.getCachedInterstitialAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getCachedRewardedAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getDisplayedAdInfos()));
    }
  }

  /**
   * Uses the adCached argument layout with the placement appended as the final argument.
   */
  @Override
  public void adImpression(@NotNull WildAdInfo wildAdInfo, @NotNull String placement) {
    WildLogger.INSTANCE.log(
        "[Bridge] adImpression ad_type=" + wildAdInfo.getAdType() + " placement=" + placement, LogLevel.DEBUG);
    // The parameter arrays and the 0.0 floor default work as in adCached.
    String[] keys = wildAdInfo.getInternalParams().keySet().toArray(new String[0]);
    String[] values = wildAdInfo.getInternalParams().values().toArray(new String[0]);
    AdImpressionCallback cb = adImpressionCallback;
    if (cb != null) {
      int mediationIdInt = COMPANION.mapMediationIdToInt(wildAdInfo.getMediationId());
      Double bidFloorValue = wildAdInfo.getBidFloor();
      double bidFloor = bidFloorValue != null ? bidFloorValue.doubleValue() : 0.0;
      cb.onAdImpression(
          mediationIdInt,
          bidFloor,
          wildAdInfo.getAdNetworkName(),
          COMPANION.mapAdNetworkToInt(wildAdInfo.getAdNetwork()),
          wildAdInfo.getRevenue(),
          wildAdInfo.getPrecision(),
          wildAdInfo.getAdUnitId(),
          keys,
          values,
          COMPANION.mapAdTypeToInt(wildAdInfo.getAdType()),
          COMPANION.mapServedAdTypeToInt(wildAdInfo.getServedAdType()),
          wildAdInfo.getCreativeId(),
          placement);
    }
  }

  /**
   * Same nine-value layout as adClicked.
   */
  @Override
  public void adRewarded(@NotNull AdOpportunityData eventData) {
    WildLogger.INSTANCE.log("[Bridge] adRewarded placement=" + eventData.getPlacementId(), LogLevel.DEBUG);
    AdRewardedCallback cb = adRewardedCallback;
    if (cb != null) {
      cb.onAdRewarded(
          COMPANION.mapMediationIdToInt(eventData.getMediationId()),
          eventData.getRevenue(),
          eventData.getPlacementId(),
          COMPANION.mapAdTypeToInt(eventData.getPlacementAdType()),
          eventData.getOpportunityId(),
          COMPANION.serializeStrategy(eventData),
          COMPANION.serializeWildAdInfoList(eventData.getCachedInterstitialAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getCachedRewardedAdInfos()),
          COMPANION.serializeWildAdInfoList(eventData.getDisplayedAdInfos()));
    }
  }

  /**
   * Sends only the error code, the message (empty when null) and the placement. No ad info or
   * opportunity data is passed for a banner that failed to load.
   */
  @Override
  public void bannerAdFailedToLoad(@NotNull AdError adError, @NotNull String placement) {
    WildLogger.INSTANCE.log(
        "[Bridge] bannerAdFailedToLoad placement=" + placement + " reason=" + adError.getMessage(),
        LogLevel.DEBUG);
    BannerAdFailedToLoadCallback cb = bannerAdFailedToLoadCallback;
    if (cb != null) {
      cb.onBannerAdFailedToLoad(
          COMPANION.mapAdErrorToCode(adError),
          adError.getMessage() != null ? adError.getMessage() : "",
          placement);
    }
  }

  /**
   * Extends the adImpression layout with twelve size values: creative, displayed and offset. Each
   * is given as width and height (or x and y) first in plain units, then in Px.
   */
  @Override
  public void bannerAdLoaded(
      @NotNull WildAdInfo wildAdInfo, @NotNull String placement, @NotNull BannerAdSize adSize) {
    // Logs the creative size, whereas bannerAdResized and bannerAdShown log the displayed size.
    WildLogger.INSTANCE.log(
        "[Bridge] bannerAdLoaded placement="
            + placement
            + " creative_width="
            + adSize.getCreative().getWidth()
            + " creative_height="
            + adSize.getCreative().getHeight(),
        LogLevel.DEBUG);
    // Same parameter-array and 0.0 floor handling as adCached.
    String[] keys = wildAdInfo.getInternalParams().keySet().toArray(new String[0]);
    String[] values = wildAdInfo.getInternalParams().values().toArray(new String[0]);
    BannerAdLoadedCallback cb = bannerAdLoadedCallback;
    if (cb != null) {
      int mediationIdInt = COMPANION.mapMediationIdToInt(wildAdInfo.getMediationId());
      Double bidFloorValue = wildAdInfo.getBidFloor();
      double bidFloor = bidFloorValue != null ? bidFloorValue.doubleValue() : 0.0;
      cb.onBannerAdLoaded(
          mediationIdInt,
          bidFloor,
          wildAdInfo.getAdNetworkName(),
          COMPANION.mapAdNetworkToInt(wildAdInfo.getAdNetwork()),
          wildAdInfo.getRevenue(),
          wildAdInfo.getPrecision(),
          wildAdInfo.getAdUnitId(),
          keys,
          values,
          COMPANION.mapAdTypeToInt(wildAdInfo.getAdType()),
          COMPANION.mapServedAdTypeToInt(wildAdInfo.getServedAdType()),
          wildAdInfo.getCreativeId(),
          placement,
          adSize.getCreative().getWidth(),
          adSize.getCreative().getHeight(),
          adSize.getCreative().getWidthPx(),
          adSize.getCreative().getHeightPx(),
          adSize.getDisplayed().getWidth(),
          adSize.getDisplayed().getHeight(),
          adSize.getDisplayed().getWidthPx(),
          adSize.getDisplayed().getHeightPx(),
          adSize.getOffset().getX(),
          adSize.getOffset().getY(),
          adSize.getOffset().getXPx(),
          adSize.getOffset().getYPx());
    }
  }

  /**
   * Takes the same argument list as bannerAdLoaded and sends the full set of sizes again on every
   * resize.
   */
  @Override
  public void bannerAdResized(
      @NotNull WildAdInfo wildAdInfo, @NotNull String placement, @NotNull BannerAdSize adSize) {
    WildLogger.INSTANCE.log(
        "[Bridge] bannerAdResized placement="
            + placement
            + " width="
            + adSize.getDisplayed().getWidth()
            + " height="
            + adSize.getDisplayed().getHeight(),
        LogLevel.DEBUG);
    String[] keys = wildAdInfo.getInternalParams().keySet().toArray(new String[0]);
    String[] values = wildAdInfo.getInternalParams().values().toArray(new String[0]);
    BannerAdResizedCallback cb = bannerAdResizedCallback;
    if (cb != null) {
      int mediationIdInt = COMPANION.mapMediationIdToInt(wildAdInfo.getMediationId());
      Double bidFloorValue = wildAdInfo.getBidFloor();
      double bidFloor = bidFloorValue != null ? bidFloorValue.doubleValue() : 0.0;
      cb.onBannerAdResized(
          mediationIdInt,
          bidFloor,
          wildAdInfo.getAdNetworkName(),
          COMPANION.mapAdNetworkToInt(wildAdInfo.getAdNetwork()),
          wildAdInfo.getRevenue(),
          wildAdInfo.getPrecision(),
          wildAdInfo.getAdUnitId(),
          keys,
          values,
          COMPANION.mapAdTypeToInt(wildAdInfo.getAdType()),
          COMPANION.mapServedAdTypeToInt(wildAdInfo.getServedAdType()),
          wildAdInfo.getCreativeId(),
          placement,
          adSize.getCreative().getWidth(),
          adSize.getCreative().getHeight(),
          adSize.getCreative().getWidthPx(),
          adSize.getCreative().getHeightPx(),
          adSize.getDisplayed().getWidth(),
          adSize.getDisplayed().getHeight(),
          adSize.getDisplayed().getWidthPx(),
          adSize.getDisplayed().getHeightPx(),
          adSize.getOffset().getX(),
          adSize.getOffset().getY(),
          adSize.getOffset().getXPx(),
          adSize.getOffset().getYPx());
    }
  }

  /**
   * Same argument list as bannerAdLoaded.
   */
  @Override
  public void bannerAdShown(
      @NotNull WildAdInfo wildAdInfo, @NotNull String placement, @NotNull BannerAdSize adSize) {
    WildLogger.INSTANCE.log(
        "[Bridge] bannerAdShown placement="
            + placement
            + " width="
            + adSize.getDisplayed().getWidth()
            + " height="
            + adSize.getDisplayed().getHeight(),
        LogLevel.DEBUG);
    String[] keys = wildAdInfo.getInternalParams().keySet().toArray(new String[0]);
    String[] values = wildAdInfo.getInternalParams().values().toArray(new String[0]);
    BannerAdShownCallback cb = bannerAdShownCallback;
    if (cb != null) {
      int mediationIdInt = COMPANION.mapMediationIdToInt(wildAdInfo.getMediationId());
      Double bidFloorValue = wildAdInfo.getBidFloor();
      double bidFloor = bidFloorValue != null ? bidFloorValue.doubleValue() : 0.0;
      cb.onBannerAdShown(
          mediationIdInt,
          bidFloor,
          wildAdInfo.getAdNetworkName(),
          COMPANION.mapAdNetworkToInt(wildAdInfo.getAdNetwork()),
          wildAdInfo.getRevenue(),
          wildAdInfo.getPrecision(),
          wildAdInfo.getAdUnitId(),
          keys,
          values,
          COMPANION.mapAdTypeToInt(wildAdInfo.getAdType()),
          COMPANION.mapServedAdTypeToInt(wildAdInfo.getServedAdType()),
          wildAdInfo.getCreativeId(),
          placement,
          adSize.getCreative().getWidth(),
          adSize.getCreative().getHeight(),
          adSize.getCreative().getWidthPx(),
          adSize.getCreative().getHeightPx(),
          adSize.getDisplayed().getWidth(),
          adSize.getDisplayed().getHeight(),
          adSize.getDisplayed().getWidthPx(),
          adSize.getDisplayed().getHeightPx(),
          adSize.getOffset().getX(),
          adSize.getOffset().getY(),
          adSize.getOffset().getXPx(),
          adSize.getOffset().getYPx());
    }
  }

  /**
   * Asks the receiver whether an ad may be shown now: a null result means allowed, and an AdError
   * means rejected. The Continuation is never used, so the callback runs synchronously on the
   * calling thread and its answer is returned directly.
   */
  @Override
  @Nullable
  public Object evaluateDisplayAttempt(
      @NotNull AdType adType, @NotNull String placement, @NotNull Continuation<? super AdError> $completion) {
    WildLogger.INSTANCE.log("[Bridge] evaluateDisplayAttempt ad_type=" + adType + " placement=" + placement, LogLevel.DEBUG);
    EvaluateDisplayAttemptCallback cb = evaluateDisplayAttemptCallback;
    // No callback means no veto, so display is allowed. The WARNING log makes the missing callback
    // visible.
    if (cb == null) {
      WildLogger.INSTANCE.log("[Bridge] evaluateDisplayAttemptCallback is null, allowing display by default", LogLevel.WARNING);
      return null;
    }
    // The ad type is sent as its 0 to 2 code, and the callback answers with a plain boolean, true
    // meaning the ad may be shown.
    boolean allowed = cb.evaluateDisplayAttempt(COMPANION.mapAdTypeToInt(adType), placement);
    WildLogger.INSTANCE.log("[Bridge] evaluateDisplayAttempt allowed=" + allowed, LogLevel.DEBUG);
    // A rejection becomes AdError.EvaluateDisplayFailed, which mapAdErrorToCode turns into code
    // 17.
    return allowed ? null : new AdError.EvaluateDisplayFailed("Display rejected by Unity IAdsDelegate");
  }

  /**
   * Stateless helpers that turn SDK enums and objects into the integer codes and text the
   * callbacks carry. The codes are fixed by these tables, so renumbering a case changes what every
   * receiver reads.
   */
  public static final class Companion {
    private Companion() {}

    /**
     * The marker argument is ignored. This public constructor is how the static initializer builds
     * the single instance, and it passes null.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Public entry to the single-entry format, used by highValueAdCached. It returns the same text
     * that one line of serializeWildAdInfoList holds.
     */
    public static CharSequence serializeWildAdInfo(WildAdInfo info) {
      return serializeWildAdInfoList$lambda$0(info);
    }

    /**
     * REWARDED, INTERSTITIAL and BANNER map to 0, 1 and 2, and any other constant throws
     * NoWhenBranchMatchedException. A null argument makes the switch throw NullPointerException,
     * which is why served ad types, which may be null, go through mapServedAdTypeToInt instead.
     */
    private final int mapAdTypeToInt(AdType adType) {
      switch (adType) {
        case REWARDED: return 0;
        case INTERSTITIAL: return 1;
        case BANNER: return 2;
        default:
          throw new NoWhenBranchMatchedException();
      }
    }

    /**
     * Tests each AdError subclass in turn and returns on the first match, so if one subclass
     * extended another, this order would decide the code. Codes do not follow list order
     * (MediationNotInitialized is 10 while AdPresentationFailed is 3), and 2, 4 and 19 are never
     * returned. Any unlisted error falls through to 99.
     */
    private final int mapAdErrorToCode(AdError adError) {
      if (adError instanceof AdError.DisabledPlacement) return 0;
      if (adError instanceof AdError.AdNotReady) return 1;
      if (adError instanceof AdError.MediationNotInitialized) return 10;
      if (adError instanceof AdError.AdPresentationFailed) return 3;
      if (adError instanceof AdError.DailyLimitReached) return 5;
      if (adError instanceof AdError.BreaksIntervalRule) return 6;
      if (adError instanceof AdError.BreaksPayingUserRule) return 7;
      if (adError instanceof AdError.BreaksFirstSessionRule) return 8;
      if (adError instanceof AdError.MemoryLimitReached) return 9;
      if (adError instanceof AdError.ConfigNotReady) return 11;
      if (adError instanceof AdError.LoadCanceled) return 12;
      if (adError instanceof AdError.FailedToLoad) return 13;
      if (adError instanceof AdError.FailedToInitializeMediation) return 14;
      if (adError instanceof AdError.NotEnoughTimeInBackground) return 15;
      if (adError instanceof AdError.IncompatibleConfig) return 16;
      if (adError instanceof AdError.EvaluateDisplayFailed) return 17;
      if (adError instanceof AdError.MediationNoFill) return 18;
      if (adError instanceof AdError.AlreadyShowingAd) return 20;
      if (adError instanceof AdError.OpportunityFailed) return 21;
      if (adError instanceof AdError.InitializationSkipped) return 22;
      if (adError instanceof AdError.AdWithheld) return 23;
      return 99;
    }

    /**
     * Fixed codes 0 to 5 in the order shown. A MediationId constant without a case here throws
     * NoWhenBranchMatchedException at the first event that carries it.
     */
    private final int mapMediationIdToInt(MediationId mediationId) {
      switch (mediationId) {
        case LEVEL_PLAY: return 0;
        case MAX: return 1;
        case X3M: return 2;
        case TEST_MEDIATION: return 3;
        case HEADLESS: return 4;
        case NONE: return 5;
        default:
          throw new NoWhenBranchMatchedException();
      }
    }

    /**
     * Codes run from 0 to 33 in the order listed, with UNKNOWN last at 33. A network constant
     * without a case throws NoWhenBranchMatchedException, and any new case needs an unused number
     * so that each code still stands for exactly one network.
     */
    private final int mapAdNetworkToInt(AdNetwork adNetwork) {
      switch (adNetwork) {
        case AD_COLONY: return 0;
        case AL_MEDIATION: return 1;
        case APP_LOVIN: return 2;
        case APPLOVIN_EXCHANGE: return 3;
        case APS: return 4;
        case BID_MACHINE: return 5;
        case BIGO_ADS: return 6;
        case CHART_BOOST: return 7;
        case DIRECT_DEALS: return 8;
        case DT_EXCHANGE: return 9;
        case FACEBOOK: return 10;
        case FYBER: return 11;
        case ADMOB: return 12;
        case HYPR_MX: return 13;
        case IN_MOBI: return 14;
        case IN_MOBI_NATIVE: return 15;
        case IRON_SOURCE: return 16;
        case LIFTOFF: return 17;
        case MINTEGRAL: return 18;
        case MOBILE_FUX: return 19;
        case MOLOCO: return 20;
        case OGURY: return 21;
        case PANGLE: return 22;
        case SCALEMONK: return 23;
        case SMAAO: return 24;
        case SUPER_AWESOME: return 25;
        case TAP_JOY: return 26;
        case TENCENT: return 27;
        case UN: return 28;
        case UNITY_ADS: return 29;
        case VERVE: return 30;
        case VUNGLE: return 31;
        case YANDEX: return 32;
        case UNKNOWN: return 33;
        default:
          throw new NoWhenBranchMatchedException();
      }
    }

    // -1 signals that no served ad type is known
    private final int mapServedAdTypeToInt(AdType servedAdType) {
      // Non-null values get the same 0 to 2 codes as mapAdTypeToInt, so -1 never clashes with a
      // real type.
      return servedAdType != null ? mapAdTypeToInt(servedAdType) : -1;
    }

    /**
     * Sends the declared name of the strategy constant, so renaming that constant changes the text
     * carried by every click, close, display, display-failure and reward event.
     */
    private final String serializeStrategy(AdOpportunityData eventData) {
      return eventData.getImpressionStrategy().name();
    }

    // One serialized entry per line
    private final String serializeWildAdInfoList(List<WildAdInfo> infos) {
      // Kotlin joinToString with empty prefix and postfix and a limit of -1, meaning no limit, so
      // every entry is written and the "..." marker never appears. An empty list gives an empty
      // string, and a single entry gives no trailing newline.
      return CollectionsKt.joinToString(infos, "\n", "", "", -1, "...", Companion::serializeWildAdInfoList$lambda$0);
    }

    // Fields joined with '|': mediation|bidFloor|networkName|network|revenue|precision|adUnitId|adType|servedAdType|creativeId
    private static final CharSequence serializeWildAdInfoList$lambda$0(WildAdInfo info) {
      // Unlike the callbacks, a null bid floor is written here as the text "null", not 0.0.
      // Revenue goes through Double.toString, so values below 0.001 appear in E notation, e.g.
      // 0.0001 as "1.0E-4". Example: MAX, floor 0.5, name "net", FACEBOOK, revenue 0.02, precision
      // "p", unit "u", INTERSTITIAL, creative "c" gives "1|0.5|net|10|0.02|p|u|1|-1|c". Name,
      // precision and unit id must contain no '|' or newline, or fields and entries no longer
      // split apart. The served ad type (-1 when unknown) and the wire-safe creative id close it.
      Companion companion = UnityAdsDelegate.COMPANION;
      // Each mapper call can throw for an unlisted constant, which aborts the whole serialization
      // and, with it, the callback for that event.
      int mediationIdInt = companion.mapMediationIdToInt(info.getMediationId());
      Double bidFloor = info.getBidFloor();
      String adNetworkName = info.getAdNetworkName();
      int adNetworkInt = companion.mapAdNetworkToInt(info.getAdNetwork());
      double revenue = info.getRevenue();
      String precision = info.getPrecision();
      String adUnitId = info.getAdUnitId();
      int adTypeInt = companion.mapAdTypeToInt(info.getAdType());
      // Fields are positional, so inserting one shifts the index of every later field in a '|'
      // split.
      return mediationIdInt + "|" + bidFloor + "|" + adNetworkName + "|" + adNetworkInt + "|" + revenue
          + "|" + precision + "|" + adUnitId + "|" + adTypeInt + "|" + companion.mapServedAdTypeToInt(info.getServedAdType())
          + "|" + info.getCreativeId().replace('|', '_').replace('\n', ' ');
    }
  }

  static {
    // Runs once when the class is initialised, so COMPANION is set before any delegate method can
    // use it.
    Companion instance = new Companion(null);
    COMPANION = instance;
  }

  /**
   * Single shared helper instance used by every delegate method. It is final and assigned only in
   * the static initializer above.
   */
  @NotNull
  public static final Companion COMPANION;

}
