/*
 * Immutable pair of hour counts for statistics history, a window and a maximum. Equality, hashing
 * and text form all cover both fields. The constructor accepts any ints, so nothing here keeps
 * historyHours within maxHistoryHours or requires either to be positive.
 */
package com.drabenex.xmediator.core.domain.initialization.entities;

public final class StatsParams {

    public final int historyHours;

    public final int maxHistoryHours;

    public StatsParams(int historyHours, int maxHistoryHours) {
        this.historyHours = historyHours;
        this.maxHistoryHours = maxHistoryHours;
    }

    @Override
    public final String toString() {
        return new StringBuilder("StatsParams(historyHours=")
                .append(historyHours).append(", maxHistoryHours=").append(maxHistoryHours).append(')').toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatsParams)) {
            return false;
        }
        StatsParams other = (StatsParams) o;
        if (historyHours != other.historyHours) {
            return false;
        }
        return maxHistoryHours == other.maxHistoryHours;
    }

    @Override
    public final int hashCode() {
        // The hash is historyHours * 31 + maxHistoryHours; for example, 24 and 72 give 744 + 72 =
        // 816.
        int result = Integer.hashCode(historyHours) * 31;
        return Integer.hashCode(maxHistoryHours) + result;
    }
}
