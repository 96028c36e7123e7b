/*
 * Scores mediated ads by multiplying their revenue by a creative multiplier and an ad-network
 * multiplier, both taken from the latest EcpmMultiplierConfig. onConfigurationChanged supplies the
 * config and setCreativeIds supplies the boosted creative ids; until a config arrives every
 * multiplier is 1.0, so scores equal raw revenue.
 */
package adsmanager.core.internal;

import adsmanager.core.analytics.AdScoreMultipliers;
import adsmanager.core.api.AdNetwork;
import adsmanager.core.configuration.EcpmMultiplierConfig;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.WildAdInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Default [IEcpmMultiplierCalculator]. Stores the current [EcpmMultiplierConfig] (updated through
 * [onConfigurationChanged]) and the boosted creative ids, resolves the multiplier of a [WildAdInfo],
 * and returns the score (`revenue * multiplier`) plus the breakdown for analytics.
 */
public final class EcpmMultiplierCalculator implements IEcpmMultiplierCalculator {

    /**
     * Null until the first onConfigurationChanged; volatile so lookups on other threads see the
     * newest config without locking.
     */
    @Nullable
    private volatile EcpmMultiplierConfig config;

    /**
     * Only grows: setCreativeIds swaps in a larger set and nothing here removes ids. Readers take
     * the volatile reference without the lock.
     */
    @NotNull
    private volatile Set<String> boostedCreativeIds = SetsKt.emptySet();
    /**
     * Serialises the read-plus-replace in setCreativeIds so two concurrent calls cannot drop each
     * other's ids.
     */
    @NotNull
    private final Object creativeIdsLock = new Object();

    @Override
    public double adNetworkMultiplier(@Nullable WildAdInfo adInfo) {
        EcpmMultiplierConfig cfg = config;
        if (cfg == null) return 1.0d;
        AdNetwork network = adInfo == null ? null : adInfo.getAdNetwork();
        // A null ad, or an ad with no network, is looked up as AdNetwork.UNKNOWN rather than
        // skipped.
        if (network == null) network = AdNetwork.UNKNOWN;
        return cfg.multiplierFor(network);
    }

    @Override
    public double creativeMultiplier(@Nullable WildAdInfo adInfo) {
        EcpmMultiplierConfig cfg = config;
        if (cfg == null) return 1.0d;
        return cfg.creativeMultiplierFor(adInfo == null ? null : adInfo.getCreativeId(), boostedCreativeIds);
    }

    @Override
    public double ecpmMultiplier(@Nullable WildAdInfo adInfo) {
        return creativeMultiplier(adInfo) * adNetworkMultiplier(adInfo);
    }

    @Override
    public double getEffectiveScore(@Nullable WildAdInfo adInfo) {
        // A null ad scores 0.0; otherwise revenue 2.0 with creative 1.5 and network 1.2 scores 2.0
        // × 1.8 = 3.6.
        double revenue = adInfo == null ? 0.0d : adInfo.getRevenue();
        double score = revenue * ecpmMultiplier(adInfo);
        return score;
    }

    @NotNull
    @Override
    public AdScoreMultipliers multipliersFor(@Nullable WildAdInfo adInfo) {
        double creative = creativeMultiplier(adInfo);
        double network = adNetworkMultiplier(adInfo);
        double combined = creative * network;
        return new AdScoreMultipliers(creative, network, combined);
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig config) {
        this.config = config.getEcpmMultiplierConfig();
    }

    @Override
    public void setCreativeIds(@NotNull List<String> creativeIds) {
        List nonEmpty = new ArrayList();
        Iterator iterator = creativeIds.iterator();

        Object element;
        while(iterator.hasNext()) {
            element = iterator.next();
            String id = (String)element;
            if (!StringsKt.isBlank(id)) {
                nonEmpty.add(element);
            }
        }

        // An empty or all-blank list leaves both the set and the lock untouched.
        if (nonEmpty.isEmpty()) return;
        synchronized (creativeIdsLock) {
            boostedCreativeIds = SetsKt.plus(boostedCreativeIds, (Iterable) nonEmpty);
        }
    }
}
