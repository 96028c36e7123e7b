/*
 * Declares the two optimization states, an entries value, and a serializer that
 * Companion.serializer() obtains from a delegate wrapping buildSerializer.
 */
package adsmanager.core.configuration;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

import kotlinx.serialization.internal.EnumSerializer;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NeftaOptimizationType {
    OPTIMIZED,
    NOT_OPTIMIZED;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, NeftaOptimizationType::buildSerializer);

    private static final KSerializer buildSerializer() {
        NeftaOptimizationType[] values = values();
        // getClass() throws a NullPointerException on a null reference, so it serves as a null
        // check before the array is passed on.
        values.getClass();
        // Unlike the sibling enums, no separate name array or annotation array is passed here;
        // only the qualified name and the constants go in.
        return new EnumSerializer<>("adsmanager.core.configuration.NeftaOptimizationType", values);
    }

    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }

    public static final class Companion {
        private Companion() {
        }

        private final KSerializer getCachedSerializer() {
            return (KSerializer) NeftaOptimizationType.cachedSerializerDelegate.getValue();
        }

        @NotNull
        public final KSerializer serializer() {
            return this.getCachedSerializer();
        }
    }
}
