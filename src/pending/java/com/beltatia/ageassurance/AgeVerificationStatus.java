package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.ConstructorMarker;
import tennis.core.EnumEntryList;
import tennis.core.Enums;

public enum AgeVerificationStatus {
    UNKNOWN(-1),
    VERIFIED(0),
    SUPERVISED(1),
    DECLARED(2);

    @NotNull
    public static final Companion Companion = new Companion(null);
    private static final EnumEntryList entries = Enums.enumEntries(values());
    private final int value;

    AgeVerificationStatus(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntryList getEntries() {
        return entries;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        @NotNull
        public final AgeVerificationStatus fromInt(@Nullable Integer intValue) {
            if (intValue == null) {
                return AgeVerificationStatus.UNKNOWN;
            }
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
