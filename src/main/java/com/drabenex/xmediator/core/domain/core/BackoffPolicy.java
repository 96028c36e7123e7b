/*
 * Describes a retry delay policy as either disabled or enabled. The disabled form is a stateless
 * singleton; the enabled form carries an initial delay, a multiplier and a maximum delay.
 * EnabledBackoff is a value class: equality, hashing and text all use the three fields, so two
 * policies with the same numbers can stand in for each other, for example as map keys.
 */
package com.drabenex.xmediator.core.domain.core;

public interface BackoffPolicy {

    public static final class DisabledBackoff implements BackoffPolicy {
        public static final DisabledBackoff INSTANCE = new DisabledBackoff();
    }

    public static final class EnabledBackoff implements BackoffPolicy {
        public final int initialDelay;
        public final float multiplier;
        public final int maxDelay;

        public EnabledBackoff(int initialDelay, float multiplier, int maxDelay) {
            this.initialDelay = initialDelay;
            this.multiplier = multiplier;
            this.maxDelay = maxDelay;
        }

        @Override
        public final String toString() {
            // The text form is labelled "Enabled(...)" rather than with the full class name.
            return new StringBuilder("Enabled(initialDelay=")
                    .append(initialDelay).append(", multiplier=").append(multiplier).append(", maxDelay=").append(maxDelay).append(')').toString();
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof EnabledBackoff)) {
                return false;
            }
            EnabledBackoff other = (EnabledBackoff) o;
            if (initialDelay != other.initialDelay) {
                return false;
            }
            // Float.compare rather than == makes NaN equal to itself and tells 0.0f apart from
            // -0.0f. This matches Float.hashCode, so equal objects always hash equally.
            if (Float.compare(multiplier, other.multiplier) != 0) {
                return false;
            }
            return maxDelay == other.maxDelay;
        }

        @Override
        public final int hashCode() {
            // Uses the usual multiply-by-31 combination. For initialDelay 1, multiplier hash h and
            // maxDelay 10, the result is (31 + h) * 31 + 10.
            int result = Integer.hashCode(initialDelay) * 31;
            result = (Float.hashCode(multiplier) + result) * 31;
            return Integer.hashCode(maxDelay) + result;
        }
    }
}
