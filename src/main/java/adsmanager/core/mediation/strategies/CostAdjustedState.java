/*
 * Lists the outcomes that a cost-adjusted evaluation records on an ad opportunity, from skipped,
 * through which ad kind was served, to the reasons nothing was served.
 */
package adsmanager.core.mediation.strategies;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The state of the cost-adjusted strategy, stored in the ad opportunity.
 * <p>
 * DISABLED means the rule engine was skipped.
 */
public enum CostAdjustedState {
    DISABLED,

    NO_BANNER_BASIS,

    INTERSTITIAL,
    REWARDED,
    BACK_TO_BACK,

    WITHHELD_BY_FLOOR,

    NO_ALLOWED_AD,
    NO_CACHED_AD;

    /**
     * Built once from values() when the class loads, and getEntries hands back this same instance
     * on every call.
     */
    @NotNull
    private static final EnumEntries<CostAdjustedState> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<CostAdjustedState> getEntries() {
        return entries;
    }
}
