/*
 * Immutable snapshot of lifetime usage: the time since the first activity, the time since the last
 * activity, and a session count. The two long fields hold kotlin.time.Duration values as raw
 * longs. That is why equality, hashing and text go through Duration's static helpers instead of
 * plain long arithmetic or printing. Two reports are equal only when all three values match.
 */
package com.drabenex.xmediator.core.domain.tracking;

import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.StringBuilders;

import kotlin.time.Duration;

public final class LifetimeStatsReport {

    /**
     * Time elapsed since the first activity.
     */
    public final long timeSinceFirstActivity;
    /**
     * Time elapsed since the most recent activity, stored as a Duration in raw long form.
     */
    public final long timeSinceLastActivity;
    public final int sessionCount;

    public LifetimeStatsReport(long timeSinceFirstActivity, long timeSinceLastActivity, int sessionCount) {
        this.timeSinceFirstActivity = timeSinceFirstActivity;
        this.timeSinceLastActivity = timeSinceLastActivity;
        this.sessionCount = sessionCount;
    }

    @Override
    public final String toString() {
        // Both durations are rendered through Duration's text form rather than printed as raw long
        // numbers; the helper receives the builder, sessionCount and the closing parenthesis.
        return StringBuilders.appendAndToString(new StringBuilder("LifetimeStatsReport(timeSinceFirstActivity=")
                .append(Duration.toString_impl(timeSinceFirstActivity)).append(", timeSinceLastActivity=")
                .append(Duration.toString_impl(timeSinceLastActivity)).append(", sessionCount="), sessionCount, ')');
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LifetimeStatsReport)) {
            return false;
        }
        LifetimeStatsReport other = (LifetimeStatsReport) o;
        // Durations are compared through Duration's own equality, which pairs with hashCode_impl
        // below so that equal reports hash equally.
        if (!Duration.equals_impl0(timeSinceFirstActivity, other.timeSinceFirstActivity)) {
            return false;
        }
        if (!Duration.equals_impl0(timeSinceLastActivity, other.timeSinceLastActivity)) {
            return false;
        }
        return sessionCount == other.sessionCount;
    }

    @Override
    public final int hashCode() {
        // Same multiply-by-31 combination as the other value classes: hashFirst * 31, add
        // hashLast, multiply by 31 again, then add sessionCount.
        int result = Duration.hashCode_impl(timeSinceFirstActivity) * 31;
        result = (Duration.hashCode_impl(timeSinceLastActivity) + result) * 31;
        return Integer.hashCode(sessionCount) + result;
    }
}
