/*
 * Lists the mediation choices and supplies a serializer for them. getEntries returns a value built
 * once from values() at class load. Companion.serializer() reads the serializer from a delegate
 * that wraps buildSerializer.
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
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, MediationId::buildSerializer);

    private static final KSerializer buildSerializer() {
        // The name array pairs with values() by position, so it must list every constant in
        // declaration order. The annotation array likewise holds one null slot per constant, so
        // adding a constant needs a new string and a new slot.
        return EnumsKt.createMarkedEnumSerializer("adsmanager.core.configuration.MediationId", values(), new String[]{"LEVEL_PLAY", "MAX", "X3M", "TEST_MEDIATION", "HEADLESS", "NONE"}, new Annotation[][]{null, null, null, null, null, null});
    }

    @NotNull
    public static EnumEntries getEntries() {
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
