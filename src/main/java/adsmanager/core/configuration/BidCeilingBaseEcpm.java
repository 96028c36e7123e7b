/*
 * Lists the sources a bid ceiling can take its base eCPM from, with serialization support. The
 * static serializer() builds a new serializer each time through cachedSerializer$_anonymous_, and
 * Companion.serializer() reads the single one held by cachedSerializer$delegate.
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
 * Source of the base eCPM used for the bid ceiling.
 */
public enum BidCeilingBaseEcpm {
    FIRST_CACHED,
    LAST_CACHED,
    LAST_PAID;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final Lazy cachedSerializer$delegate;

    static {
        cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BidCeilingBaseEcpm::cachedSerializer$_anonymous_);
    }

    /** Creates a new serializer for this enum; backs the cached one. */
    public static KSerializer<BidCeilingBaseEcpm> serializer() {
        // Returns a fresh serializer on every call; prefer Companion.serializer() where the same
        // one can be reused.
        return cachedSerializer$_anonymous_();
    }

    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public static final class Companion {

        private final KSerializer<BidCeilingBaseEcpm> getCachedSerializer() {
            return (KSerializer) cachedSerializer$delegate.getValue();
        }

        @NotNull
        public final KSerializer<BidCeilingBaseEcpm> serializer() {
            // Shares the delegate's instance across callers rather than building one.
            return getCachedSerializer();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final KSerializer cachedSerializer$_anonymous_() {
        // The names passed here are the serialized form, one per constant in declaration order, so
        // they must keep matching values() when the constants change.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.BidCeilingBaseEcpm", values(), new String[]{"FIRST_CACHED", "LAST_CACHED", "LAST_PAID"}, new Annotation[][]{null, null, null});
    }
}
