/*
 * Immutable wrapper around one ad count that is compared, hashed and printed by that count alone,
 * so two CacheStats holding the same count are equal.
 */
package com.drabenex.xmediator.core.domain.tracking;

public final class CacheStats {

    public final int adCount;

    public CacheStats(int adCount) {
        this.adCount = adCount;
    }

    @Override
    public final String toString() {
        return new StringBuilder("CacheStats(adCount=").append(adCount).append(')').toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheStats)) {
            return false;
        }
        CacheStats other = (CacheStats) o;
        return adCount == other.adCount;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so adCount 3 hashes to 3.
        return Integer.hashCode(adCount);
    }
}
