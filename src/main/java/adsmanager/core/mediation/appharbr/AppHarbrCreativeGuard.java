/*
 * Wraps an IAppHarbrBridge so that watching creatives and asking for verdicts never lets a bridge
 * failure or a wrong-thread call escape to the caller. Banner watching and unwatching are handed
 * to the injected onMain runner. Verdict and full-screen watching must return a value at once, so
 * they check isMainThread and are refused on any other thread. Every bridge call catches
 * Throwable, logs the call name, ad type and ad unit, and returns a fallback: CLEAR for verdicts,
 * and the caller's owner for full-screen watches. Observers passed to the bridge are wrapped in
 * MainThreadObserver using the same onMain runner.
 */
package adsmanager.core.mediation.appharbr;

import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.mediation.CreativeObserver;
import adsmanager.core.mediation.CreativeVerdict;
import adsmanager.core.mediation.ICreativeGuard;
import adsmanager.core.utils.WildLogger;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppHarbrCreativeGuard implements ICreativeGuard {
    /**
     * Every call to the bridge goes through guarded, an onMainThread check, or an onMain lambda
     * with its own try/catch.
     */
    private final IAppHarbrBridge bridge;
    /**
     * Read only by monitors(); the watch, unwatch and verdict methods act on every ad type
     * regardless of this set.
     */
    private final Set<AdType> adTypes;
    /**
     * Returned unchanged by getLoadDeadlineMs; the default-argument constructor sets it to 1000
     * when its mask asks for the default.
     */
    private final long loadDeadlineMs;
    /**
     * Runner that takes a Function0; it carries banner watch and unwatch work and is also given to
     * each MainThreadObserver.
     */
    private final Function1<? super Function0<Unit>, Unit> onMain;
    /**
     * Injected check whose result onMainThread casts and unboxes, so it must return a non-null
     * Boolean.
     */
    private final Function0<Boolean> isMainThread;

    // Runs the bridge call; if it throws, logs a warning and returns the fallback instead.
    private final <T> T guarded(final String call, final AdType adType, final String adUnit, final T fallback, Function0<?> block) {
        try {
            return (T) block.invoke();
        } catch (Throwable throwable) {
            WildLogger wildLogger = WildLogger.INSTANCE;
            StringBuilder sbAppend = new StringBuilder("[Mediation] appharbr call failed call=").append(call).append(" ad_type=").append(adType);
            // The ad_unit part is appended only when adUnit is non-null; verdict passes null, so
            // its log line ends at ad_type.
            String adUnitSuffix = adUnit != null ? " ad_unit=".concat(adUnit) : null;
            wildLogger.log(sbAppend.append(adUnitSuffix == null ? "" : adUnitSuffix).toString(), LogLevel.WARNING, throwable);
            return fallback;
        }
    }

    // Bridge calls are only allowed on the main thread; anything else is refused and logged.
    private final boolean onMainThread(final String call, final AdType adType, final String adUnit) {
        if ((Boolean) isMainThread.invoke()) {
            return true;
        }
        WildLogger wildLogger = WildLogger.INSTANCE;
        StringBuilder sb = new StringBuilder("[Mediation] appharbr call refused off the main thread call=");
        sb.append(call).append(" ad_type=").append(adType);
        String adUnitSuffix = adUnit == null ? null : " ad_unit=".concat(adUnit);
        if (adUnitSuffix == null) {
            adUnitSuffix = "";
        }
        wildLogger.log(sb.append(adUnitSuffix).toString(), LogLevel.WARNING);
        return false;
    }

    /**
     * Body that onMain runs for watchBanner; it catches and logs any throw as call=watch with
     * ad_type BANNER, so a failing bridge never throws out of the runner.
     */
    private static final Unit watchBanner$lambda$0(AppHarbrCreativeGuard guard, String adUnit, Object adView, Object owner, CreativeObserver observer) {
        AdType adType = AdType.BANNER;
        try {
            guard.bridge.watchBanner(adView, adUnit, owner, new MainThreadObserver(observer, guard.onMain));
        } catch (Throwable throwable) {
            String adUnitSuffix = adUnit != null ? " ad_unit=".concat(adUnit) : null;
            WildLogger.INSTANCE.log("[Mediation] appharbr call failed call=watch ad_type=" + adType + (adUnitSuffix == null ? "" : adUnitSuffix),
                    LogLevel.WARNING, throwable);
        }
        return Unit.INSTANCE;
    }

    /**
     * Body that onMain runs for unwatch; a failure is logged without an ad unit and swallowed, and
     * Unit is still returned.
     */
    private static final Unit unwatch$lambda$0(AppHarbrCreativeGuard guard, AdType adType, Object adView) {
        try {
            guard.bridge.unwatch(adType, adView);
        } catch (Throwable throwable) {
            WildLogger.INSTANCE.log("[Mediation] appharbr call failed call=unwatch ad_type=" + adType, LogLevel.WARNING, throwable);
        }
        return Unit.INSTANCE;
    }

    @Override // adsmanager.core.mediation.ICreativeGuard
    public long getLoadDeadlineMs() {
        return this.loadDeadlineMs;
    }

    @Override // adsmanager.core.mediation.ICreativeGuard
    public boolean monitors(@NotNull AdType adType) {
        return this.adTypes.contains(adType);
    }

    @Override // adsmanager.core.mediation.ICreativeGuard
    public void unwatch(@NotNull final AdType adType, @NotNull final Object adView) {
        // Unlike verdict, this is not refused off the main thread; the whole bridge call is passed
        // to onMain instead.
        this.onMain.invoke(new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return unwatch$lambda$0(AppHarbrCreativeGuard.this, adType, adView);
            }
        });
    }

    @Override // adsmanager.core.mediation.ICreativeGuard
    @NotNull
    public CreativeVerdict verdict(@NotNull final AdType adType, @NotNull final Object adView) {
        // Off the main thread the bridge is never called and CLEAR is returned, the same value
        // that is returned when the bridge throws.
        if (!onMainThread("verdict", adType, null)) {
            return CreativeVerdict.CLEAR;
        }
        final IAppHarbrBridge bridge = this.bridge;
        return (CreativeVerdict) guarded("verdict", adType, null, CreativeVerdict.CLEAR, new Function0<Object>() {
            @Override
            public final Object invoke() {
                return bridge.verdict(adType, adView);
            }
        });
    }

    @Override // adsmanager.core.mediation.ICreativeGuard
    public void watchBanner(@NotNull final Object adView, @NotNull final String adUnit, @NotNull final Object owner, @NotNull final CreativeObserver observer) {
        this.onMain.invoke(new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return watchBanner$lambda$0(AppHarbrCreativeGuard.this, adUnit, adView, owner, observer);
            }
        });
    }

    @Override // adsmanager.core.mediation.ICreativeGuard
    @NotNull
    public Object watchFullScreen(@NotNull final AdType adType, @NotNull final Object adView, @NotNull final String adUnit, @NotNull final Object owner, @NotNull final CreativeObserver observer) {
        // When refused, owner is returned unchanged, which is the same fallback guarded uses if
        // the bridge throws.
        if (!onMainThread("watch", adType, adUnit)) {
            return owner;
        }
        final IAppHarbrBridge bridge = this.bridge;
        return guarded("watch", adType, adUnit, owner, new Function0<Object>() {
            @Override
            public final Object invoke() {
                // The bridge receives the MainThreadObserver wrapper, not the caller's observer
                // directly.
                return bridge.watchFullScreen(adType, adView, adUnit, owner, new MainThreadObserver(observer, onMain));
            }
        });
    }

    public AppHarbrCreativeGuard(@NotNull IAppHarbrBridge bridge, @NotNull Function1<? super Function0<Unit>, Unit> onMain, @NotNull Function0<Boolean> isMainThread, @NotNull Set<? extends AdType> adTypes, long loadDeadlineMs) {
        this.bridge = bridge;
        this.onMain = onMain;
        this.isMainThread = isMainThread;
        this.adTypes = (Set<AdType>) adTypes;
        this.loadDeadlineMs = loadDeadlineMs;
    }

    /**
     * Default-argument constructor: bit 8 of mask replaces set with every AdType entry, and bit 16
     * replaces loadDeadlineMs with 1000; marker is not read.
     */
    public AppHarbrCreativeGuard(IAppHarbrBridge bridge, Function1<? super Function0<Unit>, Unit> onMain, Function0<Boolean> isMainThread, Set set, long loadDeadlineMs, int mask, DefaultConstructorMarker marker) {
        // For example, mask 24 gives all ad types and a 1000 ms deadline, while mask 8 monitors
        // every type but keeps the deadline that was passed in.
        this(bridge, onMain, isMainThread, (mask & 8) != 0 ? CollectionsKt.toSet(AdType.getEntries()) : set, (mask & 16) != 0 ? 1000L : loadDeadlineMs);
    }
}
