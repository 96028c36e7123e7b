/*
 * Models an age verification status as four constants, each with its own int value, and turns raw
 * integer codes into them through fromInt.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgeVerificationStatus {
    UNKNOWN(-1),
    VERIFIED(0),
    SUPERVISED(1),
    DECLARED(2);

    @NotNull
    public static final Companion Companion = new Companion(null);
    private static final EnumEntries<AgeVerificationStatus> entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    AgeVerificationStatus(int value) {
        this.value = value;
    }

    /**
     * Static shortcut to Companion.fromInt.
     */
    @NotNull
    public static AgeVerificationStatus fromInt(@Nullable Integer intValue) {
        return Companion.fromInt(intValue);
    }

    @NotNull
    public static EnumEntries<AgeVerificationStatus> getEntries() {
        return entries;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        @NotNull
        public final AgeVerificationStatus fromInt(@Nullable Integer intValue) {
            // A null code gives UNKNOWN, and so does any code outside 0 to 5.
            if (intValue == null) {
                return AgeVerificationStatus.UNKNOWN;
            }
            // Input codes map as follows: 0 gives VERIFIED, 1, 2 and 3 all give SUPERVISED, 4
            // gives UNKNOWN and 5 gives DECLARED.
            switch (intValue) {
                case 0:
                    return AgeVerificationStatus.VERIFIED;
                case 1:
                    return AgeVerificationStatus.SUPERVISED;
                case 2:
                    return AgeVerificationStatus.SUPERVISED;
                case 3:
                    return AgeVerificationStatus.SUPERVISED;
                case 4:
                    return AgeVerificationStatus.UNKNOWN;
                case 5:
                    return AgeVerificationStatus.DECLARED;
                default:
                    return AgeVerificationStatus.UNKNOWN;
            }
        }
    }
}
