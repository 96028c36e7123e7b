/*
 * Names the three swap threshold kinds and supplies a serializer built from the strings listed in
 * buildSerializer. The serializer is reached through Companion.serializer() and the delegate that
 * wraps that method.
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


public enum SwapThresholdType {
    PERCENTAGE,
    FIXED,
    PERCENTAGE_AND_FIXED;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, SwapThresholdType::buildSerializer);

    private static final KSerializer buildSerializer() {
        // These strings differ from the constant names and pair with values() by index: PERCENTAGE
        // at 0 gets "percentage" and PERCENTAGE_AND_FIXED at 2 gets "percentageAndFixed".
        // Reordering the constants without reordering this array would pair them with the wrong
        // strings.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.SwapThresholdType", values(), new String[]{"percentage", "fixed", "percentageAndFixed"}, new Annotation[][]{null, null, null});
    }

    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }

    /** The same as Companion.serializer, for Kotlin callers. */
    @NotNull
    public static KSerializer serializer() {
        return Companion.serializer();
    }

    public static final class Companion {
        private Companion() {
        }

        private final KSerializer getCachedSerializer() {
            return (KSerializer) SwapThresholdType.cachedSerializerDelegate.getValue();
        }

        @NotNull
        public final KSerializer serializer() {
            return this.getCachedSerializer();
        }
    }
}
