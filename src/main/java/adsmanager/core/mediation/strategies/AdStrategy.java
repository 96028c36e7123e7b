/*
 * Enumerates the full-screen ad strategies, each paired with the set of configuration slots it
 * substitutes; DEFAULT and both adjusted strategies pair with an empty set. The entries list is
 * built once at class load and returned by getEntries.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.configuration.AdStrategySlot;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.SetsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdStrategy {
    DEFAULT(SetsKt.emptySet()),
    /**
     * Each non-empty set here holds exactly one slot, so BACK_TO_BACK_ADS and SWAP_AD never share
     * a slot.
     */
    BACK_TO_BACK_ADS(SetsKt.setOf(AdStrategySlot.BACK_TO_BACK)),
    SWAP_AD(SetsKt.setOf(AdStrategySlot.SWAP)),
    // The cost-adjusted engines serve swaps and chains through the snapshot's own blocks.
    BANNER_ADJUSTED(SetsKt.emptySet()),
    DURATION_ADJUSTED(SetsKt.emptySet());

    private static final EnumEntries $ENTRIES;
    private final Set<AdStrategySlot> substitutionSlots;

    private AdStrategy(Set<? extends AdStrategySlot> set) {
        this.substitutionSlots = (Set)set;
    }

    @NotNull
    public final Set<AdStrategySlot> getSubstitutionSlots$core_release() {
        return this.substitutionSlots;
    }

    static {
        // values() yields constants in declaration order, so the entries follow the order declared
        // above.
        EnumEntries enumEntries = EnumEntriesKt.enumEntries(AdStrategy.values());
        $ENTRIES = enumEntries;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
