/*
 * Contract the AppHarbr module implements: it reports its SDK version, initializes with a result
 * callback, opens an integration dashboard, and watches, judges and unwatches individual ad views.
 * AppHarbrCreativeGuard makes these monitoring calls only on the main thread.
 */
package adsmanager.core.mediation.appharbr;

import adsmanager.core.api.AdType;
import adsmanager.core.mediation.CreativeObserver;
import adsmanager.core.mediation.CreativeVerdict;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface IAppHarbrBridge {
    @NotNull
    String getSdkVersion();

    void initialize(@NotNull Context context, @NotNull AppHarbrInitSettings appHarbrInitSettings, @NotNull Function1<? super AppHarbrInitResult, Unit> callback);

    void launchIntegrationDashboard();

    void unwatch(@NotNull AdType adType, @NotNull Object adView);

    @NotNull
    CreativeVerdict verdict(@NotNull AdType adType, @NotNull Object adView);

    void watchBanner(@NotNull Object adView, @NotNull String adUnit, @NotNull Object owner, @NotNull CreativeObserver creativeObserver);

    /**
     * AppHarbrCreativeGuard returns this result to its own caller, and returns owner itself when
     * the call is refused or throws.
     */
    @NotNull
    Object watchFullScreen(@NotNull AdType adType, @NotNull Object adView, @NotNull String adUnit, @NotNull Object owner, @NotNull CreativeObserver creativeObserver);
}
