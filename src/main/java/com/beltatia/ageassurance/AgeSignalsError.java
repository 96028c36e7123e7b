/*
 * Enumerates Play Age Signals failure codes, each with its numeric code, a readable description
 * and a flag saying whether a retry may help. fromCode maps a raw integer back to a constant.
 * isAvailabilityError picks out the cases where the API, or the Play Store, Play Services or SDK
 * it depends on, cannot be used.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgeSignalsError {
    /**
     * Codes -1 through -8 are marked retryable; -9, -10, -100 and 0 are not.
     */
    API_NOT_AVAILABLE(-1, "The Play Age Signals API is not available. The Play Store app version installed on the device might be old.", true),
    PLAY_STORE_NOT_FOUND(-2, "No Play Store app is found on the device.", true),
    NETWORK_ERROR(-3, "No available network is found.", true),
    PLAY_SERVICES_NOT_FOUND(-4, "Play Services is not available or its version is too old.", true),
    CANNOT_BIND_TO_SERVICE(-5, "Binding to the service in the Play Store has failed.", true),
    PLAY_STORE_VERSION_OUTDATED(-6, "The Play Store app needs to be updated.", true),
    PLAY_SERVICES_VERSION_OUTDATED(-7, "Play Services needs to be updated.", true),
    CLIENT_TRANSIENT_ERROR(-8, "There was a transient error in the client device.", true),
    APP_NOT_OWNED(-9, "The app was not installed by Google Play.", false),
    SDK_VERSION_OUTDATED(-10, "The Play Age Signals SDK version is no longer supported.", false),
    INTERNAL_ERROR(-100, "Unknown internal error.", false),
    /**
     * Code 0 also serves as the fallback for any code fromCode does not recognize.
     */
    UNKNOWN_ERROR(0, "Unknown error occurred.", false);

    @NotNull
    public static final Companion Companion = new Companion(null);
    private static final EnumEntries<AgeSignalsError> entries = EnumEntriesKt.enumEntries(values());
    private final int code;
    @NotNull
    private final String description;
    private final boolean isRetryable;

    AgeSignalsError(int code, String description, boolean isRetryable) {
        this.code = code;
        this.description = description;
        this.isRetryable = isRetryable;
    }

    /**
     * Static shortcut to Companion.fromCode.
     */
    @NotNull
    public static AgeSignalsError fromCode(int code) {
        return Companion.fromCode(code);
    }

    @NotNull
    public static EnumEntries<AgeSignalsError> getEntries() {
        return entries;
    }

    public final int getCode() {
        return this.code;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
    }

    public final boolean isAvailabilityError() {
        // A new list is built on each call and holds seven constants. NETWORK_ERROR,
        // CANNOT_BIND_TO_SERVICE and CLIENT_TRANSIENT_ERROR are therefore retryable but not
        // availability errors, while PLAY_STORE_NOT_FOUND is both.
        return Arrays.asList(new AgeSignalsError[]{API_NOT_AVAILABLE, PLAY_STORE_NOT_FOUND, PLAY_SERVICES_NOT_FOUND, PLAY_STORE_VERSION_OUTDATED, PLAY_SERVICES_VERSION_OUTDATED, APP_NOT_OWNED, SDK_VERSION_OUTDATED}).contains(this);
    }

    public final boolean isRetryable() {
        return this.isRetryable;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        @NotNull
        public final AgeSignalsError fromCode(int code) {
            AgeSignalsError obj = null;
            // Scans all constants in a line and takes the first whose code is equal; the codes are
            // distinct, so at most one matches. Example: fromCode(-5) gives
            // CANNOT_BIND_TO_SERVICE, while fromCode(-11) matches nothing and gives UNKNOWN_ERROR.
            for (AgeSignalsError element : AgeSignalsError.values()) {
                if (element.getCode() == code) {
                    obj = element;
                    break;
                }
            }
            return obj == null ? AgeSignalsError.UNKNOWN_ERROR : obj;
        }
    }
}
