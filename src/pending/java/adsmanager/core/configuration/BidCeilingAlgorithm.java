/*
 * Lists the two rules for the bid ceiling and supplies a serializer for them. Companion.serializer
 * hands out the instance held by cachedSerializer$delegate, while the static serializer() builds a
 * new one from cachedSerializer$_anonymous_ on every call.
 */
package adsmanager.core.configuration;

import java.lang.annotation.Annotation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

import tennis.ads.ConstructorMarker;
import tennis.ads.EnumEntriesFactory;
import tennis.ads.EnumEntryList;
import tennis.ads.EnumSerializers;
import tennis.ads.LazyFactory;
import tennis.ads.LazyMode;
import tennis.ads.LazyValue;
import tennis.ads.SerializerSupplier;

/**
 * Which rule decides the current bid ceiling for a managed placement.
 */
public enum BidCeilingAlgorithm {
    MULTIPLIER,
    ABSOLUTE;

    private static final EnumEntryList ENTRIES = EnumEntriesFactory.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final LazyValue cachedSerializer$delegate;

    static {
        cachedSerializer$delegate = LazyFactory.create(LazyMode.PUBLICATION, new SerializerSupplier(7));
    }

    /** Creates a new serializer for this enum; backs the cached one. */
    public static KSerializer<BidCeilingAlgorithm> serializer() {
        // Not cached: every call constructs a serializer, unlike Companion.serializer().
        return cachedSerializer$_anonymous_();
    }

    @NotNull
    public static EnumEntryList getEntries() {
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

        public Companion(ConstructorMarker marker) {
            this();
        }
    }

    private static final KSerializer cachedSerializer$_anonymous_() {
        // The serial names are the constant names, listed in declaration order alongside values();
        // renaming or adding a constant means updating this array to keep the two in step.
        return EnumSerializers.createEnumSerializer("adsmanager.core.configuration.BidCeilingAlgorithm", values(), new String[]{"MULTIPLIER", "ABSOLUTE"}, new Annotation[][]{null, null});
    }
}
