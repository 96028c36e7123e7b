/*
 * Wraps a MaxAdListener and forwards every callback to it unchanged. onAdLoaded also hands the raw
 * MaxAd to onRawAdLoaded before the wrapped listener sees it. The class is not final, so a
 * subclass may override any callback.
 */
package adsmanager.core.mediation.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public class MaxCreativeCheckTap implements MaxAdListener {
    @NotNull
    private final MaxAdListener wrapper;
    @NotNull
    private final Function1<? super MaxAd, Unit> onRawAdLoaded;

    public MaxCreativeCheckTap(@NotNull MaxAdListener wrapper, @NotNull Function1<? super MaxAd, Unit> onRawAdLoaded) {
        this.wrapper = wrapper;
        this.onRawAdLoaded = onRawAdLoaded;
    }

    @Override
    public void onAdLoaded(@NotNull MaxAd ad) {
        // The hook runs first, so it sees the ad before the wrapped listener does. If the hook
        // throws, the wrapped listener's onAdLoaded is not called.
        onRawAdLoaded.invoke(ad);
        wrapper.onAdLoaded(ad);
    }

    @Override
    public void onAdLoadFailed(@NotNull String adUnitId, @NotNull MaxError error) {
        // Load failures go only to the wrapped listener; the hook is called only for successful
        // loads.
        wrapper.onAdLoadFailed(adUnitId, error);
    }

    @Override
    public void onAdDisplayFailed(@NotNull MaxAd ad, @NotNull MaxError error) {
        wrapper.onAdDisplayFailed(ad, error);
    }

    @Override
    public void onAdDisplayed(@NotNull MaxAd ad) {
        wrapper.onAdDisplayed(ad);
    }

    @Override
    public void onAdHidden(@NotNull MaxAd ad) {
        wrapper.onAdHidden(ad);
    }

    @Override
    public void onAdClicked(@NotNull MaxAd ad) {
        wrapper.onAdClicked(ad);
    }
}
