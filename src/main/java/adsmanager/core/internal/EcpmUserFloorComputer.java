/*
 * Turns a user's eCPM history into an optional floor: computeFloor checks the percentile and the
 * sample count, takes userValueAt for the percentile, then scales it by a whole-number percent.
 */
package adsmanager.core.internal;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;

/**
 * Pure (synchronous, side-effect-free) computation of a user-specific eCPM floor from already-collected
 * per-user eCPM history.
 *
 * Every `return null` is "no user floor this call" (disabled / not enough samples yet) — never an error.
 */
public final class EcpmUserFloorComputer {

    public static final EcpmUserFloorComputer INSTANCE = new EcpmUserFloorComputer();

    private EcpmUserFloorComputer() { }

    @Nullable
    public final Double computeFloor(@NotNull List<Double> ecpms, double percentile, int minSamples, int multiplierPercent) {
        // A percentile of zero or below disables the floor; too few samples also yields null.
        if (percentile <= (double) 0) {
            return null;
        } else if (ecpms.size() < minSamples) {
            return null;
        } else {
            double value = userValueAt(percentile, ecpms);
            // multiplierPercent 80 on a value of 3.0 gives a floor of 2.4.
            return (double) multiplierPercent / (double) 100 * value;
        }
    }

    /** Linear-interpolated [percentile] (fraction in `[0,1]`) of [samples]. */
    public final double userValueAt(double percentile, @NotNull List<Double> samples) {
        List sorted = CollectionsKt.sorted(samples);
        Double single = (Double) CollectionsKt.firstOrNull(sorted);
        if (single != null) {
            double first = single;
            if (sorted.size() == 1) return first;
            // Interpolation runs over the samples in ascending order. Example: [1, 2, 4, 8] at 0.5 gives
            // position 1.5, indexes 1 and 2, so 2 + 0.5 × (4 − 2) = 3.
            double position = percentile * (double) (sorted.size() - 1);
            int floor = (int) Math.floor(position);
            // Clamped so percentile 1.0, whose position is the last index, reads that element
            // twice instead of going past the end.
            int ceil = Math.min(floor + 1, sorted.size() - 1);
            double lower = ((Number) sorted.get(floor)).doubleValue();
            double upper = ((Number) sorted.get(ceil)).doubleValue();
            double fraction = position - (double) floor;
            return lower + fraction * (upper - lower);
        } else {
            // An empty list gives 0.0, so computeFloor with minSamples 0 returns 0.0 rather than
            // null.
            return 0.0d;
        }
    }
}
