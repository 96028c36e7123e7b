/*
 * Estimates per-banner revenue and a banner duration from timestamped banner stamps, measuring
 * time on an eligible timeline. Entries older than the TTL are dropped except the newest, then
 * average revenue, cadence and a clamped duration are computed.
 */
package adsmanager.core.mediation.strategies;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

public final class BannerBasisEstimator {
    @NotNull
    public static final BannerBasisEstimator INSTANCE = new BannerBasisEstimator();

    private BannerBasisEstimator() {
    }

    @NotNull
    public final BannerBasis estimate(@NotNull List<BannerStamp> list, @NotNull EligibleTimeline timeline, double nowRaw, @NotNull BannerBasisSettings settings) {
        // No stamps yield an unusable basis.
        if (list.isEmpty()) {
            return new BannerBasis();
        }
        List<Double> elapsed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (BannerStamp stamp : list) {
            elapsed.add(Double.valueOf(timeline.eligibleBetween(stamp.getRawSeconds(), nowRaw)));
        }
        // Skip every entry past the TTL; the newest entry is always kept
        int cut = 0;
        int last = elapsed.size() - 1;
        for (int i = 0; i < last; i++) {
            if (elapsed.get(i).doubleValue() > settings.getBannerBufferEntryTtlSeconds()) {
                cut = i + 1;
            }
        }
        // Stamps are expected oldest first, so elapsed values fall toward the end.
        List<BannerStamp> shown = list.subList(cut, list.size());
        int K = shown.size();
        double mrt = elapsed.get(cut).doubleValue();
        double span = ((Number) CollectionsKt.last(elapsed)).doubleValue();
        // Cadence is the gap between oldest kept and newest entry spread over K-1 intervals; e.g.
        // elapsed [90, 60, 30] with TTL 80 gives cut 1, K 2, mrt 60, span 30, cadence 30, interval
        // max(30, 30) = 30.
        double cadence = K >= 2 ? (mrt - span) / ((double) (K - 1)) : 0.0d;
        double dmrt = Math.max(settings.getBannerDurationFloorSeconds(), 0.001d);
        double interval = K >= 2 ? Math.max(cadence, mrt / ((double) K)) : span;
        // Clamped to the ceiling first, then raised to a floor of at least 0.001, so the duration
        // is never zero.
        double bsec = Math.max(Math.min(interval, settings.getBannerDurationCeilSeconds()), dmrt);
        double btot = 0.0d;
        for (BannerStamp it : shown) {
            btot += it.getRevenue();
        }
        return new BannerBasis(btot / ((double) K), bsec, K, true, span, cadence, elapsed.subList(cut, elapsed.size()));
    }
}
