/*
 * Contract for a banner ad that supplies a view, loads into it, controls auto-refresh and takes
 * one listener. The defaults describe a fixed, non-adaptive slot with no creative info, no APS
 * outcome and no extra analytics.
 */
package adsmanager.core.mediation;

import adsmanager.core.api.BannerDimensions;
import adsmanager.core.mediation.aps.ApsBidOutcome;

import android.view.ViewGroup;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.ads.EmptyMap;

public interface IWildBannerAd {
    @Nullable
    default Integer adaptiveContentHeightPx() {
        return null;
    }

    @Nullable
    default Integer adaptiveContentWidthPx() {
        return null;
    }

    void destroy();

    @Nullable
    default Object displayedAd() {
        return null;
    }

    @NotNull
    String getAdUnitId();

    @NotNull
    default String getBannerFormatName() {
        return "BANNER";
    }

    @Nullable
    BannerDimensions getCreativeSize();

    @Nullable
    default BannerDimensions getFixedSlotSize() {
        return null;
    }

    /**
     * The default slot is 320 by 50 dp, matching the name returned by getBannerFormatName.
     */
    default double getFormatSlotHeightDp() {
        return 50.0d;
    }

    default double getFormatSlotWidthDp() {
        return 320.0d;
    }

    @Nullable
    default ApsBidOutcome getLastApsBidOutcome() {
        return null;
    }

    @NotNull
    ViewGroup getView();

    default boolean isAdaptive() {
        return false;
    }

    boolean isAutoRefreshActive();

    void load();

    @NotNull
    default Map<String, String> layoutAnalyticsParams() {
        // The default returns a shared empty map rather than a new one per call.
        return EmptyMap.INSTANCE;
    }

    default void onBannerAttached() {
    }

    default void onBannerDetached() {
    }

    void removeListener();

    /**
     * The default ignores the width, so non-adaptive banners keep the fixed slot size.
     */
    default void setAdaptiveContentWidthDp(int widthDp) {
    }

    default void setBidCeiling(@Nullable Double maxCpm) {
    }

    void setListener(@NotNull IWildBannerAdListener listener);

    void startAutoRefresh();

    void stopAutoRefresh();

    public static final class DefaultImpls {
    }
}
