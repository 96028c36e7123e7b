/*
 * Declares the two optimization states, an entries value, and a serializer that
 * Companion.serializer() obtains from a delegate wrapping buildSerializer.
 */
package adsmanager.core.configuration;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

import tennis.ads.b72;
import tennis.ads.b90;
import tennis.ads.j72;
import tennis.ads.p41;
import tennis.ads.s41;
import tennis.ads.y12;

public enum NeftaOptimizationType {
    OPTIMIZED,
    NOT_OPTIMIZED;

    private static final p41 entries = b90.h(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final b72 cachedSerializerDelegate = y12.k(j72.PUBLICATION, NeftaOptimizationType::buildSerializer);

    private static final KSerializer buildSerializer() {
        NeftaOptimizationType[] values = values();
        // getClass() throws a NullPointerException on a null reference, so it serves as a null
        // check before the array is passed on.
        values.getClass();
        // Unlike the sibling enums, no separate name array or annotation array is passed here;
        // only the qualified name and the constants go in.
        return new s41("adsmanager.core.configuration.NeftaOptimizationType", values);
    }

    @NotNull
    public static p41 getEntries() {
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
