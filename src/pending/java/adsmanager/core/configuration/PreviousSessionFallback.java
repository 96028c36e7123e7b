/*
 * Lists the fallback choices for a previous session and gives them a serializer through the same
 * pattern as the other configuration enums: a delegate wraps buildSerializer, and
 * Companion.serializer() reads from it.
 */
package adsmanager.core.configuration;

import java.lang.annotation.Annotation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

import tennis.ads.b72;
import tennis.ads.b90;
import tennis.ads.j72;
import tennis.ads.mk0;
import tennis.ads.p41;
import tennis.ads.y12;

public enum PreviousSessionFallback {
    NONE,
    LAST_IMPRESSION,
    LAST_CACHED,
    LAST_IMPRESSION_ANY_TYPE;

    private static final p41 entries = b90.h(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final b72 cachedSerializerDelegate = y12.k(j72.PUBLICATION, PreviousSessionFallback::buildSerializer);

    private static final KSerializer buildSerializer() {
        // The string array pairs with values() by index, so NONE at 0 gets "NONE" and
        // LAST_IMPRESSION_ANY_TYPE at 3 gets "LAST_IMPRESSION_ANY_TYPE". Adding a constant needs a
        // matching string at the same position and another null annotation slot.
        return mk0.f("adsmanager.core.configuration.PreviousSessionFallback", values(), new String[]{"NONE", "LAST_IMPRESSION", "LAST_CACHED", "LAST_IMPRESSION_ANY_TYPE"}, new Annotation[][]{null, null, null, null});
    }

    @NotNull
    public static p41 getEntries() {
        return entries;
    }

    public static final class Companion {
        private Companion() {
        }

        private final KSerializer getCachedSerializer() {
            return (KSerializer) PreviousSessionFallback.cachedSerializerDelegate.getValue();
        }

        @NotNull
        public final KSerializer serializer() {
            return this.getCachedSerializer();
        }
    }
}
