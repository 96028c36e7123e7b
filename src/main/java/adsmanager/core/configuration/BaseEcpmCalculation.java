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

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.internal.EnumsKt;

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

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final Lazy cachedSerializer$delegate;

    static {
        cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BaseEcpmCalculation::cachedSerializer$_anonymous_);
    }

    /** Creates a new serializer for this enum; backs the cached one. */
    public static KSerializer<BaseEcpmCalculation> serializer() {
        // Each call builds a new serializer; callers that need one repeatedly can use
        // Companion.serializer() instead.
        return cachedSerializer$_anonymous_();
    }

    @NotNull
    public static EnumEntries getEntries() {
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

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final KSerializer cachedSerializer$_anonymous_() {
        // The names array mirrors values() one for one, in declaration order; a new or renamed
        // constant needs its name updated here as well.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.BaseEcpmCalculation", values(), new String[]{"AUTO", "LAST_CACHED_AD", "LAST_IMPRESSION_AD", "MEAN_CACHED_ADS", "MEAN_IMPRESSION_ADS", "DEFAULT"}, new Annotation[][]{null, null, null, null, null, null});
    }
}
