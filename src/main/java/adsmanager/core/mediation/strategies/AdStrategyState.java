/*
 * Lists the outcomes a full-screen ad strategy can report for an ad opportunity, covering
 * readiness, network blocking, swap, back-to-back, priority, fallback and store-review-guard
 * results.
 */
package adsmanager.core.mediation.strategies;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Outcome states of the ad strategy decisions. */
public enum AdStrategyState {
    PLACEMENT_AD_TYPE_NOT_READY,
    ALTERNATIVE_AD_TYPE_NOT_READY,
    AD_NET_BLACKLISTED,
    PLACEMENT_AD_USED,
    SWAP_DISABLED_FOR_PLACEMENT,
    SWAP_THRESHOLD_MET,
    SWAP_THRESHOLD_NOT_MET,
    BACK_TO_BACK_DISABLED_FOR_PLACEMENT,
    BACK_TO_BACK_THRESHOLD_MET,
    BACK_TO_BACK_THRESHOLD_NOT_MET,
    BACK_TO_BACK_NOT_ENOUGH_CACHED_ADS,
    LOST_TO_RV_PRIORITY,
    FALLBACK_TO_ALTERNATIVE,
    BLOCKED_BY_STORE_REVIEW_GUARD;

    /**
     * Built once from values() when the class loads; getEntries always returns this same instance.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
