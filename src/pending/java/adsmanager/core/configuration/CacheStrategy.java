package adsmanager.core.configuration;

import java.lang.annotation.Annotation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

import tennis.core.DefaultConstructorMarker;
import tennis.core.EnumEntries;
import tennis.core.EnumEntriesKt;
import tennis.core.EnumSerializerInitializer;
import tennis.core.IndexedFactory;
import tennis.core.Lazy;
import tennis.core.LazyKt;
import tennis.core.LazyThreadSafetyMode;

/**
 * Ad caching strategy.
 */
public enum CacheStrategy {
    SERIAL,
    PARALLEL,
    HYBRID;

    private static final EnumEntries<CacheStrategy> ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    public static final Companion Companion = new Companion(null);
    @NotNull
    private static final Lazy cachedSerializerDelegate;

    static {
        // The serializer is created lazily and reused. In PUBLICATION mode racing first callers
        // may each build one, but only one is kept.
        IndexedFactory factory = new IndexedFactory(28);
        cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, factory);
    }

    private static KSerializer buildSerializer() {
        // The name array runs parallel to values(). Keep it in declaration order when constants
        // change.
        return EnumSerializerInitializer.createAnnotatedEnumSerializer("adsmanager.core.configuration.CacheStrategy", values(),
                new String[]{"SERIAL", "PARALLEL", "HYBRID"}, new Annotation[][]{null, null, null});
    }

    /**
     * Not cached: each call constructs a new serializer. Companion.serializer() returns the shared
     * instance.
     */
    public static KSerializer newSerializer() {
        return buildSerializer();
    }

    @NotNull
    public static EnumEntries<CacheStrategy> getEntries() {
        return ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private KSerializer getCachedSerializer() {
            return (KSerializer) CacheStrategy.cachedSerializerDelegate.getValue();
        }

        @NotNull
        public final KSerializer serializer() {
            return getCachedSerializer();
        }

        private Companion() {}
    }
}
