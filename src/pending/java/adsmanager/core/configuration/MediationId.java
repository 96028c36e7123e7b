/*
 * Lists the mediation choices and supplies a serializer for them. getEntries returns a value built
 * once from values() at class load. Companion.serializer() reads the serializer from a delegate
 * that wraps buildSerializer.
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

public enum MediationId {
    LEVEL_PLAY,
    MAX,
    X3M,
    TEST_MEDIATION,
    HEADLESS,
    NONE;

    /**
     * Built once during class initialization from values(), so every getEntries call returns this
     * same object.
     */
    private static final p41 entries = b90.h(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final b72 cachedSerializerDelegate = y12.k(j72.PUBLICATION, MediationId::buildSerializer);

    private static final KSerializer buildSerializer() {
        // The name array pairs with values() by position, so it must list every constant in
        // declaration order. The annotation array likewise holds one null slot per constant, so
        // adding a constant needs a new string and a new slot.
        return mk0.f("adsmanager.core.configuration.MediationId", values(), new String[]{"LEVEL_PLAY", "MAX", "X3M", "TEST_MEDIATION", "HEADLESS", "NONE"}, new Annotation[][]{null, null, null, null, null, null});
    }

    @NotNull
    public static p41 getEntries() {
        return entries;
    }

    public static final class Companion {
        private Companion() {
        }

        private final KSerializer getCachedSerializer() {
            return (KSerializer) MediationId.cachedSerializerDelegate.getValue();
        }

        @NotNull
        public final KSerializer serializer() {
            return this.getCachedSerializer();
        }
    }
}
