/*
 * Enumerates three ad formats, each with an int rawValue from 0 to 2 and a string form from
 * getStringValue. Companion converts back from an int or a case-insensitive string, falling back
 * to INTERSTITIAL when nothing matches, and supplies AdTypeSerializer as the kotlinx serializer.
 */
package adsmanager.core.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;


public enum AdType {
    INTERSTITIAL(0),
    REWARDED(1),
    BANNER(2);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final int rawValue;

    AdType(int rawValue) {
        this.rawValue = rawValue;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getStringValue() {
        // REWARDED yields 'rewardedVideo' with a capital V. withValue lowercases before matching,
        // so this string still parses back to REWARDED.
        switch (this) {
            case INTERSTITIAL:
                return "interstitial";
            case REWARDED:
                return "rewardedVideo";
            case BANNER:
                return "banner";
        }
        // The switch covers all three constants, so this throw is reached only if a constant is
        // added without a case.
        throw new NoWhenBranchMatchedException();
    }

    public final int getRawValue() {
        return this.rawValue;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final AdType fromRawValue(int value) {
            // Procura o enum com rawValue igual ao valor, ou retorna INTERSTITIAL se nenhum
            // corresponder (fallback)
            for (AdType entry : AdType.values()) {
                if (entry.getRawValue() == value) {
                    return entry;
                }
            }
            // For example, fromRawValue(2) gives BANNER, while 3 or -1 give INTERSTITIAL.
            return INTERSTITIAL;
        }

        @NotNull
        public final List<String> getAllStringValues() {
            List<AdType> entries = AdType.getEntries();
            // collectionSizeOrDefault presizes the list to the entry count. The result is
            // ['interstitial', 'rewardedVideo', 'banner'] in declaration order.
            List<String> stringValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
            for (AdType entry : entries) {
                stringValues.add(entry.getStringValue());
            }
            return stringValues;
        }

        @NotNull
        public final KSerializer serializer() {
            return AdTypeSerializer.INSTANCE;
        }

        @NotNull
        public static AdType withValue(@NotNull String value) {
            // Both 'rewardedvideo' and 'rewarded' map to REWARDED. Any other text, such as
            // 'native', yields INTERSTITIAL, so the result never signals an unknown type.
            String lowerVal = value.toLowerCase(Locale.ROOT);
            switch (lowerVal) {
                case "interstitial":
                    return INTERSTITIAL;
                case "rewardedvideo":
                    return REWARDED;
                case "rewarded":
                    return REWARDED;
                case "banner":
                    return BANNER;
            }
            return INTERSTITIAL;
        }

        private Companion() {
        }
    }

    @NotNull
    public static final Companion Companion = new Companion(null);
}
