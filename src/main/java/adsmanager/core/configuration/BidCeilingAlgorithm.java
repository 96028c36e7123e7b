/*
 * Lists the two rules for the bid ceiling and supplies a serializer for them. Companion.serializer
 * hands out the instance held by cachedSerializer$delegate, while the static serializer() builds a
 * new one from cachedSerializer$_anonymous_ on every call.
 */
package adsmanager.core.configuration;

import java.lang.annotation.Annotation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.internal.EnumsKt;

/**
 * Which rule decides the current bid ceiling for a managed placement.
 */
public enum BidCeilingAlgorithm {
    MULTIPLIER,
    ABSOLUTE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final Lazy cachedSerializer$delegate;

    static {
        cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BidCeilingAlgorithm::cachedSerializer$_anonymous_);
    }

    /** Creates a new serializer for this enum; backs the cached one. */
    public static KSerializer<BidCeilingAlgorithm> serializer() {
        // Not cached: every call constructs a serializer, unlike Companion.serializer().
        return cachedSerializer$_anonymous_();
    }

    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public static final class Companion {

        private final KSerializer<BidCeilingAlgorithm> getCachedSerializer() {
            return (KSerializer) cachedSerializer$delegate.getValue();
        }

        @NotNull
        public final KSerializer<BidCeilingAlgorithm> serializer() {
            // Reads the shared delegate instead of building a new serializer.
            return getCachedSerializer();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final KSerializer cachedSerializer$_anonymous_() {
        // The serial names are the constant names, listed in declaration order alongside values();
        // renaming or adding a constant means updating this array to keep the two in step.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.BidCeilingAlgorithm", values(), new String[]{"MULTIPLIER", "ABSOLUTE"}, new Annotation[][]{null, null});
    }
}
