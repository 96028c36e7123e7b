/*
 * Works out a per-ad-unit bid ceiling for MAX mediation from the bid ceiling config and from eCPMs
 * observed per ad type. onConfigurationChanged merges each ad-unit override with the shared config
 * into a map, publishes it, then logs warnings and reports implausible values to analytics.
 * calculateBidCeiling and getParams return null until onMediationResolved has set MAX. The two
 * record methods feed observations into concurrent maps, which the MULTIPLIER algorithm reads as
 * its base eCPM.
 */
package adsmanager.core.internal;

import adsmanager.core.analytics.BidCeilingParams;
import adsmanager.core.analytics.IAnalyticsReporter;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.BidCeilingAdUnitOverride;
import adsmanager.core.configuration.BidCeilingAlgorithm;
import adsmanager.core.configuration.BidCeilingBaseEcpm;
import adsmanager.core.configuration.BidCeilingConfig;
import adsmanager.core.configuration.MaxConfig;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.utils.WildLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BidCeilingCalculator implements IBidCeilingCalculator {
    /**
     * ABSOLUTE fixed values above zero but below this threshold are reported as implausible; zero
     * or negative values are not reported.
     */
    public static final double MIN_PLAUSIBLE_FIXED_VALUE = 0.1;

    @NotNull
    public static final Companion Companion = new Companion(null);
    @Nullable
    private final IAnalyticsReporter analytics;
    @Nullable
    private volatile MediationId resolvedMediation;
    @NotNull
    private volatile Map<String, BidCeilingConfig> bidCeilings;
    @NotNull
    private final Map<AdType, Double> firstCachedAdEcpm;
    @NotNull
    private final Map<AdType, Double> lastCachedCeilingEcpm;
    @NotNull
    private final Map<AdType, Double> lastPaidAdEcpm;

    public BidCeilingCalculator(@Nullable IAnalyticsReporter iAnalyticsReporter) {
        this.analytics = iAnalyticsReporter;
        this.bidCeilings = MapsKt.emptyMap();
        this.firstCachedAdEcpm = new ConcurrentHashMap();
        this.lastCachedCeilingEcpm = new ConcurrentHashMap();
        this.lastPaidAdEcpm = new ConcurrentHashMap();
    }

    /**
     * Passes the default-argument bit, so analytics stays null and nothing is reported.
     */
    public BidCeilingCalculator() {
        this(null, 1, null);
    }

    /**
     * Picks one of the three observation maps by the configured base. A missing or non-positive
     * value gives null, and the caller then yields no ceiling.
     */
    private final Double baseEcpmObservation(AdType adType, BidCeilingBaseEcpm bidCeilingBaseEcpm) {
        Double d;
        switch (bidCeilingBaseEcpm) {
            case FIRST_CACHED:
                d = this.firstCachedAdEcpm.get(adType);
                break;
            case LAST_CACHED:
                d = this.lastCachedCeilingEcpm.get(adType);
                break;
            case LAST_PAID:
                d = this.lastPaidAdEcpm.get(adType);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        if (d != null && d.doubleValue() > 0.0d) {
            return d;
        }
        return null;
    }

    /**
     * The shared fixed value reaches every ad unit without its own override value. For example,
     * three such units inheriting 0.05 produce one report under bidCeilingConfig.fixedValue, while
     * an override of 0.02 gets its own report under its ad-unit path.
     */
    private void reportImplausibleFixedValues(BidCeilingConfig bidCeilingConfig, Map<String, BidCeilingConfig> map) {
        String field;
        String mediation;
        // The shared fixed value is reported only once; per-ad-unit overrides are reported each.
        boolean sharedValueReported = false;
        for (Map.Entry<String, BidCeilingConfig> entry : map.entrySet()) {
            String key = entry.getKey();
            BidCeilingConfig value = entry.getValue();
            if (value.getEnabled() && value.getAlgorithm() == BidCeilingAlgorithm.ABSOLUTE && !(value.getFixedValue() <= 0.0d) && !(value.getFixedValue() >= MIN_PLAUSIBLE_FIXED_VALUE)) {
                BidCeilingAdUnitOverride bidCeilingAdUnitOverride = (BidCeilingAdUnitOverride) bidCeilingConfig.getAdUnits().get(key);
                boolean hasAdUnitFixedValue = (bidCeilingAdUnitOverride != null ? bidCeilingAdUnitOverride.getFixedValue() : null) != null;
                if (!hasAdUnitFixedValue) {
                    if (sharedValueReported) {
                        continue;
                    }
                    sharedValueReported = true;
                }
                if (hasAdUnitFixedValue) {
                    field = "bidCeilingConfig.adUnits." + key + ".fixedValue";
                } else {
                    field = "bidCeilingConfig.fixedValue";
                }
                WildLogger.INSTANCE.log("[Config] bid ceiling fixed value is below a plausible eCPM and may be per-impression revenue field=" + field, LogLevel.ERROR);
                IAnalyticsReporter iAnalyticsReporter = this.analytics;
                if (iAnalyticsReporter != null) {
                    MediationId currentMediation = this.resolvedMediation;
                    // Config can arrive before mediation is resolved, in which case the mediation
                    // is reported as an empty string.
                    if (currentMediation == null || (mediation = currentMediation.toString()) == null) {
                        mediation = "";
                    }
                    iAnalyticsReporter.configInvalid(mediation, field, String.valueOf(value.getFixedValue()), "fixed_value_below_plausible_ecpm");
                }
            }
        }
    }

    /**
     * Banner ad units are not checked. The loop returns at the first matching rewarded or
     * interstitial unit, so at most one warning is logged per config change.
     */
    private void warnOnInertLastPaidBidCeiling(WildAdsConfig wildAdsConfig, Map<String, BidCeilingConfig> map) {
        if (wildAdsConfig.getImpressionTriggerConfig().getUseRevenueCallback()) {
            return;
        }
        MaxConfig maxConfig = wildAdsConfig.getMaxConfig();
        if (maxConfig == null) {
            return;
        }
        Iterator it = CollectionsKt.plus(maxConfig.getRewardedAdUnits(), maxConfig.getInterstitialAdUnits()).iterator();
        while (it.hasNext()) {
            BidCeilingConfig bidCeilingConfig = map.get(((AdUnitConfig) it.next()).getAdUnitId());
            if (bidCeilingConfig != null && bidCeilingConfig.getEnabled() && bidCeilingConfig.getAlgorithm() == BidCeilingAlgorithm.MULTIPLIER && bidCeilingConfig.getMultiplier() > 0.0d && bidCeilingConfig.getBaseEcpm() == BidCeilingBaseEcpm.LAST_PAID) {
                WildLogger.INSTANCE.log("[Config] bid ceiling base eCPM never resolves for interstitial or rewarded without the revenue callback base_ecpm=LAST_PAID use_revenue_callback=false", LogLevel.WARNING);
                return;
            }
        }
    }

    /**
     * Logs each override key that matches no configured MAX ad unit ID. It skips the check when
     * there are no overrides, no MAX config, or no known IDs.
     */
    private void warnOnUnknownBidCeilingAdUnits(WildAdsConfig wildAdsConfig) {
        Set<String> keySet = wildAdsConfig.getBidCeilingConfig().getAdUnits().keySet();
        if (keySet.isEmpty()) {
            return;
        }
        MaxConfig maxConfig = wildAdsConfig.getMaxConfig();
        if (maxConfig == null) {
            return;
        }
        // Only the first banner ad unit is taken into account.
        List bannerAdUnits = CollectionsKt.take(maxConfig.getBannerAdUnits(), 1);
        List fullscreenAdUnits = CollectionsKt.plus(maxConfig.getRewardedAdUnits(), maxConfig.getInterstitialAdUnits());
        List adUnits = CollectionsKt.plus(bannerAdUnits, fullscreenAdUnits);
        ArrayList<String> adUnitIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(adUnits, 10));
        for (Object adUnit : adUnits) {
            adUnitIds.add(((AdUnitConfig) adUnit).getAdUnitId());
        }
        Set knownAdUnitIds = CollectionsKt.toSet(adUnitIds);
        if (knownAdUnitIds.isEmpty()) {
            return;
        }
        ArrayList<String> unknownAdUnitIds = new ArrayList<>();
        for (String adUnitId : keySet) {
            if (!knownAdUnitIds.contains(adUnitId)) {
                unknownAdUnitIds.add(adUnitId);
            }
        }
        for (String str : unknownAdUnitIds) {
            WildLogger.INSTANCE.log("[Config] bid ceiling override references an unknown ad unit ad_unit=" + str, LogLevel.WARNING);
        }
    }

    /**
     * ABSOLUTE returns the fixed value when it is positive. MULTIPLIER multiplies the chosen base
     * eCPM, so multiplier 1.5 with a last paid eCPM of 4.0 gives 6.0. A non-positive multiplier or
     * no positive observation yet gives null.
     */
    @Override // IBidCeilingCalculator
    @Nullable
    public Double calculateBidCeiling(@NotNull AdType adType, @NotNull String str) {
        if (this.resolvedMediation != MediationId.MAX) {
            return null;
        }
        BidCeilingConfig bidCeilingConfig = this.bidCeilings.get(str);
        if (bidCeilingConfig == null || !bidCeilingConfig.getEnabled()) {
            return null;
        }
        switch (bidCeilingConfig.getAlgorithm()) {
            case ABSOLUTE: {
                double fixedValue = bidCeilingConfig.getFixedValue();
                if (fixedValue > 0.0d) {
                    return Double.valueOf(fixedValue);
                }
                return null;
            }
            case MULTIPLIER: {
                if (bidCeilingConfig.getMultiplier() <= 0.0d) {
                    return null;
                }
                Double baseEcpmObservation = baseEcpmObservation(adType, bidCeilingConfig.getBaseEcpm());
                if (baseEcpmObservation == null) {
                    return null;
                }
                return Double.valueOf(bidCeilingConfig.getMultiplier() * baseEcpmObservation.doubleValue());
            }
            default:
                // Only reached if the algorithm enum gains a value not handled above.
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override // IBidCeilingCalculator
    @Nullable
    public BidCeilingParams getParams(@NotNull String str) {
        if (this.resolvedMediation != MediationId.MAX) {
            return null;
        }
        BidCeilingConfig bidCeilingConfig = this.bidCeilings.get(str);
        if (bidCeilingConfig == null) {
            return null;
        }
        return new BidCeilingParams(bidCeilingConfig);
    }

    @Override // IBidCeilingCalculator
    public void onConfigurationChanged(@NotNull WildAdsConfig wildAdsConfig) {
        Map<String, BidCeilingConfig> map;
        BidCeilingConfig bidCeilingConfig = wildAdsConfig.getBidCeilingConfig();
        // When bid ceilings are globally disabled, the map is empty. Every lookup then yields
        // null, and the inert and implausible checks have nothing to iterate. The unknown ad-unit
        // check still runs because it reads the raw overrides.
        if (bidCeilingConfig.getEnabled()) {
            Map<String, BidCeilingAdUnitOverride> adUnits = bidCeilingConfig.getAdUnits();
            map = new LinkedHashMap(MapsKt.mapCapacity(adUnits.size()));
            for (Map.Entry<String, BidCeilingAdUnitOverride> entry : adUnits.entrySet()) {
                // toConfig combines the override with the shared settings it falls back on.
                map.put(entry.getKey(), entry.getValue().toConfig(bidCeilingConfig));
            }
        } else {
            map = MapsKt.emptyMap();
        }
        // The new map is published before the checks run. The checks only log and report, so they
        // never block or alter it.
        this.bidCeilings = map;
        warnOnUnknownBidCeilingAdUnits(wildAdsConfig);
        warnOnInertLastPaidBidCeiling(wildAdsConfig, map);
        reportImplausibleFixedValues(bidCeilingConfig, map);
    }

    @Override // IBidCeilingCalculator
    public void onMediationResolved(@NotNull MediationId mediationId) {
        this.resolvedMediation = mediationId;
    }

    @Override // IBidCeilingCalculator
    public void recordCeilingEcpmCached(@NotNull AdType adType, double d) {
        this.lastCachedCeilingEcpm.put(adType, Double.valueOf(d));
        if (d > 0.0d) {
            this.firstCachedAdEcpm.putIfAbsent(adType, Double.valueOf(d));
        }
    }

    @Override // IBidCeilingCalculator
    public void recordLatestECPMPaid(@NotNull AdType adType, double d) {
        if (d > 0.0d) {
            this.lastPaidAdEcpm.put(adType, Double.valueOf(d));
        }
    }

    /**
     * Kotlin default-argument constructor: when bit 0 of i is set, analytics falls back to null.
     */
    public BidCeilingCalculator(IAnalyticsReporter iAnalyticsReporter, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : iAnalyticsReporter);
    }

    /**
     * Holds no members beyond its constructors; the constant is declared on the outer class.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
