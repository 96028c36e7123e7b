/*
 * Lists the ways a base eCPM can be picked and supplies a serializer for them.
 * cachedSerializer$_anonymous_ builds the serializer from values() and a parallel array of names.
 * Companion.serializer returns the single instance held by cachedSerializer$delegate, while the
 * static serializer() builds a fresh one on each call.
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
 * Strategy for selecting the base eCPM from cached-ad or impression-based eCPM history.
 */
public enum BaseEcpmCalculation {
    AUTO,
    LAST_CACHED_AD,
    LAST_IMPRESSION_AD,
    MEAN_CACHED_ADS,
    MEAN_IMPRESSION_ADS,
    DEFAULT;

    private static final EnumEntryList ENTRIES = EnumEntriesFactory.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final LazyValue cachedSerializer$delegate;

    static {
        cachedSerializer$delegate = LazyFactory.create(LazyMode.PUBLICATION, new SerializerSupplier(4));
    }

    /** Creates a new serializer for this enum; backs the cached one. */
    public static KSerializer<BaseEcpmCalculation> serializer() {
        // Each call builds a new serializer; callers that need one repeatedly can use
        // Companion.serializer() instead.
        return cachedSerializer$_anonymous_();
    }

    @NotNull
    public static EnumEntryList getEntries() {
        return ENTRIES;
    }

    public static final class Companion {

        private final KSerializer<BaseEcpmCalculation> getCachedSerializer() {
            return (KSerializer) cachedSerializer$delegate.getValue();
        }

        @NotNull
        public final KSerializer<BaseEcpmCalculation> serializer() {
            // Reads the shared delegate instead of constructing a serializer.
            return getCachedSerializer();
        }

        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }

    private static final KSerializer cachedSerializer$_anonymous_() {
        // The names array mirrors values() one for one, in declaration order; a new or renamed
        // constant needs its name updated here as well.
        return EnumSerializers.createEnumSerializer("adsmanager.core.configuration.BaseEcpmCalculation", values(), new String[]{"AUTO", "LAST_CACHED_AD", "LAST_IMPRESSION_AD", "MEAN_CACHED_ADS", "MEAN_IMPRESSION_ADS", "DEFAULT"}, new Annotation[][]{null, null, null, null, null, null});
    }
}
