package adsmanager.core.configuration;

import adsmanager.core.api.BannerAutoPosition;
import adsmanager.core.api.BannerSpanFamily;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration values that banner placement reads.
 */
public interface IBannerPlacementConfig {
    boolean getEnabled();
    boolean getEnabledOnFirstSession();
    boolean getEnabledForPayingUser();
    boolean getEnableAutomaticDisplay();
    boolean getPauseAutoRefreshDuringFullScreenAds();
    @NotNull
    BannerAutoPosition getAutomaticPosition();
    double getBannerHeightDp();
    double getBannerEdgeGap();
    double getSideBannerEdgeGap();
    double getCornerWidthCapFraction();
    boolean getAvoidTappableInsets();
    /**
     * This is the only getter declared nullable. getAutomaticPosition and every other value are
     * non-null or primitive.
     */
    @Nullable
    BannerSpanFamily getFullEdgeSpanFamily();
}
