/*
 * Reads the adNetworksBlockedFromStrategies map, whose keys are network patterns and whose values
 * list strategy slot tokens. KNOWN_TOKENS is built once from the slots that every AdStrategy
 * declares, plus "all". blockedNetworkTerms uses coversSlot to pick the keys that apply to one
 * slot. unrecognizedTokens and warnUnrecognizedTokens report values that can never match any slot.
 * All token comparisons are trimmed and lowercased with Locale.ROOT.
 */
package adsmanager.core.configuration;

import adsmanager.core.api.LogLevel;
import adsmanager.core.mediation.strategies.AdStrategy;
import adsmanager.core.utils.WildLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/** Which substitution slots the `adNetworksBlockedFromStrategies` map covers. */
public final class AdStrategyBlocks {
    @NotNull
    private static final String ALL_TOKEN = "all";

    @NotNull
    public static final AdStrategyBlocks INSTANCE = new AdStrategyBlocks();

    /** Every token the map recognizes: each {@link AdStrategy} slot token (lowercased) plus {@link #ALL_TOKEN}. */
    @NotNull
    private static final Set<String> KNOWN_TOKENS;

    static {
        // Slots from all strategies are gathered here, so a slot shared by several strategies
        // appears more than once; the duplicates collapse when the list is turned into a set
        // below.
        List<AdStrategySlot> slots = new ArrayList<>();
        for (AdStrategy strategy : (Iterable<AdStrategy>) AdStrategy.getEntries()) {
            CollectionsKt.addAll(slots, (Iterable<AdStrategySlot>) strategy.getSubstitutionSlots$core_release());
        }
        List<String> tokens = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(slots, 10));
        for (AdStrategySlot slot : slots) {
            tokens.add(slot.getToken().toLowerCase(Locale.ROOT));
        }
        KNOWN_TOKENS = SetsKt.plus(CollectionsKt.toSet(tokens), ALL_TOKEN);
    }

    private AdStrategyBlocks() {}

    private boolean coversSlot(@NotNull String token, @NotNull AdStrategySlot slot) {
        // Trimming and lowercasing both sides means " BackToBack " covers BACK_TO_BACK, whose
        // token lowercases to "backtoback".
        String key = StringsKt.trim(token).toString().toLowerCase(Locale.ROOT);
        if (key.equals(ALL_TOKEN)) return true;
        return key.equals(slot.getToken().toLowerCase(Locale.ROOT));
    }

    /** The block-map keys (network name patterns) whose token list covers [slot], either by naming it or with "all". */
    @NotNull
    public final List<String> blockedNetworkTerms(@NotNull Map<String, ? extends List<String>> blocks, @NotNull AdStrategySlot slot) {
        // A LinkedHashMap keeps the keys in the order the blocks map yields them; only its key set
        // is used in the result.
        Map<String, List<String>> matched = new LinkedHashMap<>();
        for (Map.Entry<String, ? extends List<String>> entry : blocks.entrySet()) {
            for (String token : entry.getValue()) {
                if (INSTANCE.coversSlot(token, slot)) {
                    matched.put(entry.getKey(), entry.getValue());
                    // One covering token is enough, so the rest of this key's list is skipped.
                    break;
                }
            }
        }
        return CollectionsKt.toList(matched.keySet());
    }

    /** Token values in [blocks] that aren't a recognized strategy slot or "all" — typos and stale/unsupported names that would otherwise be silently
     * ignored. Duplicate strings collapse; empty/whitespace-only values are ignored. */
    @NotNull
    public final List<String> unrecognizedTokens(@NotNull Map<String, ? extends List<String>> blocks) {
        // All token lists are flattened and trimmed, so unrecognized values come back trimmed but
        // in their original case.
        List<String> values = ((List<String>) CollectionsKt.flatten((Iterable) blocks.values()))
            .stream()
            .map(value -> StringsKt.trim(value).toString())
            .collect(Collectors.toCollection(ArrayList::new));
        List<String> unrecognized = values.stream()
            .filter(value -> {
                return value.length() > 0 && !KNOWN_TOKENS.contains(value.toLowerCase(Locale.ROOT));
            })
            .collect(Collectors.toCollection(ArrayList::new));
        // Duplicates collapse: the values ["swapped", " Swap ", "swapped", " "] yield ["swapped"],
        // because "swap" is known and the blank is dropped.
        return CollectionsKt.toList(CollectionsKt.distinct(unrecognized));
    }

    /** Logs one WARNING line listing unsupported tokens, so a typo like "swapped" is visible instead of silently failing to block anything. */
    public final void warnUnrecognizedTokens(@NotNull Map<String, ? extends List<String>> blocks) {
        List<String> unknown = unrecognizedTokens(blocks);
        // Nothing is logged when every token is recognized.
        if (unknown.isEmpty()) return;
        // The supported list comes from KNOWN_TOKENS, so it is lowercased and already includes
        // "all".
        String supported = CollectionsKt.joinToString(
            CollectionsKt.toList(KNOWN_TOKENS), ",", "", "", -1, "...", null);
        WildLogger.INSTANCE.log(
            "[Config] adNetworksBlockedFromStrategies ignoring unsupported strategy tokens="
                + CollectionsKt.joinToString(CollectionsKt.toList(unknown), ",", "", "", -1, "...", null)
                + " supported="
                + supported,
            LogLevel.WARNING);
    }
}
