/*
 * Lists the bid floor algorithms and makes them serializable through two entry points: a static
 * serializer() that builds a new serializer each time, and a Companion serializer() backed by
 * cachedSerializer$delegate.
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

/** Bid floor calculation algorithm. */
public enum BidFloorAlgorithm {
    CORRIDORS,
    DYNAMIC;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final Lazy cachedSerializer$delegate;

    static {
        cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BidFloorAlgorithm::cachedSerializer$_anonymous_);
    }

    /** Creates a new serializer for this enum; backs the cached one. */
    public static KSerializer<BidFloorAlgorithm> serializer() {
        // Builds a new serializer on each call instead of reading the delegate.
        return cachedSerializer$_anonymous_();
    }

    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public static final class Companion {

        private final KSerializer<BidFloorAlgorithm> getCachedSerializer() {
            return (KSerializer) cachedSerializer$delegate.getValue();
        }

        @NotNull
        public final KSerializer<BidFloorAlgorithm> serializer() {
            // Returns the delegate's value, so every caller of this method shares one serializer.
            return getCachedSerializer();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final KSerializer cachedSerializer$_anonymous_() {
        // CORRIDORS and DYNAMIC are serialized under these exact names, listed in the order of
        // values(); a renamed or added constant has to be reflected here.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.BidFloorAlgorithm", values(), new String[]{"CORRIDORS", "DYNAMIC"}, new Annotation[][]{null, null});
    }
}
