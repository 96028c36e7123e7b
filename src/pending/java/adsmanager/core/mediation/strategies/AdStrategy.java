package adsmanager.core.mediation.strategies;

import adsmanager.core.configuration.AdStrategySlot;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import tennis.core.EmptySlotSets;
import tennis.core.EnumEntries;
import tennis.core.EnumEntriesFactory;
import tennis.core.SetFactory;

/**
 * Each strategy lists the slots it may substitute; DEFAULT substitutes none.
 */
public enum AdStrategy {
    DEFAULT(EmptySlotSets.EMPTY),
    BACK_TO_BACK_ADS(SetFactory.of(AdStrategySlot.BACK_TO_BACK)),
    SWAP_AD(SetFactory.of(AdStrategySlot.SWAP));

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
        // Built once, when the class is loaded, from values() in declaration order, so entry order
        // follows the constants above.
        EnumEntries enumEntries = EnumEntriesFactory.enumEntries(AdStrategy.values());
        $ENTRIES = enumEntries;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
