/*
 * Defines three ad caching strategies and a kotlinx.serialization serializer for them, built
 * lazily once and handed out by the Companion's serializer().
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
 * Ad caching strategy.
 */
public enum CacheStrategy {
    SERIAL,
    PARALLEL,
    HYBRID;

    /**
     * Built once at class load from values(), so getEntries() hands back the same list on every
     * call.
     */
    private static final EnumEntries<CacheStrategy> ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    public static final Companion Companion = new Companion(null);
    @NotNull
    private static final Lazy cachedSerializerDelegate;

    static {
        // PUBLICATION mode lets several threads run buildSerializer at the same time on first use,
        // but only one result is stored and shared.
        cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, CacheStrategy::buildSerializer);
    }

    private static KSerializer buildSerializer() {
        // The name array must keep the order of values(); the nulls mean no entry carries
        // annotations.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.CacheStrategy", values(),
                new String[]{"SERIAL", "PARALLEL", "HYBRID"}, new Annotation[][]{null, null, null});
    }

    /**
     * Unlike Companion.serializer(), this builds a new serializer on each call.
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
