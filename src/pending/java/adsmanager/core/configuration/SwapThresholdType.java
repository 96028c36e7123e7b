/*
 * Names the three swap threshold kinds and supplies a serializer built from the strings listed in
 * buildSerializer. The serializer is reached through Companion.serializer() and the delegate that
 * wraps that method.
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

public enum SwapThresholdType {
    PERCENTAGE,
    FIXED,
    PERCENTAGE_AND_FIXED;

    private static final p41 entries = b90.h(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final b72 cachedSerializerDelegate = y12.k(j72.PUBLICATION, SwapThresholdType::buildSerializer);

    private static final KSerializer buildSerializer() {
        // These strings differ from the constant names and pair with values() by index: PERCENTAGE
        // at 0 gets "percentage" and PERCENTAGE_AND_FIXED at 2 gets "percentageAndFixed".
        // Reordering the constants without reordering this array would pair them with the wrong
        // strings.
        return mk0.f("adsmanager.core.configuration.SwapThresholdType", values(), new String[]{"percentage", "fixed", "percentageAndFixed"}, new Annotation[][]{null, null, null});
    }

    @NotNull
    public static p41 getEntries() {
        return entries;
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
