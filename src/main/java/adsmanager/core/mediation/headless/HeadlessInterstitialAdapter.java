/*
 * Ties the shared headless full-screen adapter to AdType.INTERSTITIAL. All loading and showing
 * behaviour comes from HeadlessFullScreenAdAdapter, and only the ad type is fixed here.
 */
package adsmanager.core.mediation.headless;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.WildAdUnitConfig;

import org.jetbrains.annotations.NotNull;

import kotlinx.coroutines.CoroutineScope;

public final class HeadlessInterstitialAdapter extends HeadlessFullScreenAdAdapter {
    public HeadlessInterstitialAdapter(@NotNull AdUnitConfig bridgeAdUnitConfig, @NotNull WildAdUnitConfig wildConfig, @NotNull CoroutineScope eventSink) {
        super(bridgeAdUnitConfig, AdType.INTERSTITIAL, wildConfig, eventSink);
    }
}
