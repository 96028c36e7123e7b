/*
 * Lists the fallback choices for a previous session and gives them a serializer through the same
 * pattern as the other configuration enums: a delegate wraps buildSerializer, and
 * Companion.serializer() reads from it.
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
import kotlinx.serialization.internal.EnumsKt;


public enum PreviousSessionFallback {
    NONE,
    LAST_IMPRESSION,
    LAST_CACHED,
    LAST_IMPRESSION_ANY_TYPE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, PreviousSessionFallback::buildSerializer);

    private static final KSerializer buildSerializer() {
        // The string array pairs with values() by index, so NONE at 0 gets "NONE" and
        // LAST_IMPRESSION_ANY_TYPE at 3 gets "LAST_IMPRESSION_ANY_TYPE". Adding a constant needs a
        // matching string at the same position and another null annotation slot.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.PreviousSessionFallback", values(), new String[]{"NONE", "LAST_IMPRESSION", "LAST_CACHED", "LAST_IMPRESSION_ANY_TYPE"}, new Annotation[][]{null, null, null, null});
    }

    @NotNull
    public static EnumEntries getEntries() {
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
