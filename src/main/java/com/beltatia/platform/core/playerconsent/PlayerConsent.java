/*
 * Reads a player consent integer from a private SharedPreferences file and exposes the most
 * recently constructed object through a static accessor. ConsentStatus gives each constant a value
 * equal to its ordinal, so a stored int can be turned back into a constant with
 * ConsentStatus.Companion.valueOf. getInstance returns null until a PlayerConsent has been
 * constructed.
 */
package com.beltatia.platform.core.playerconsent;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlayerConsent {
    public enum ConsentStatus {
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        private final int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static final Companion Companion = new Companion();

        public static final class Companion {
            /**
             * Indexes values() directly by the argument, which works only because each value
             * equals its ordinal: 2 gives Granted, while 4 or -1 throws
             * ArrayIndexOutOfBoundsException.
             */
            public ConsentStatus valueOf(int value) {
                return ConsentStatus.values()[value];
            }
        }
    }

    private final @NotNull Context context;
    private final @NotNull SharedPreferences sharedPreferences;

    public PlayerConsent(@NotNull Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
        this.sharedPreferences = prefs;
        // Each construction replaces the static instance, so the last object created is the one
        // getInstance returns.
        instance = this;
    }

    public int getLegacyConsent() {
        // Falls back to 0, the ordinal of Unknown, when the key has never been written.
        return sharedPreferences.getInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, ConsentStatus.Unknown.ordinal());
    }

    @Nullable
    private static PlayerConsent instance = null;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        public @Nullable PlayerConsent getInstance() {
            return instance;
        }
    }

    @Nullable
    public static PlayerConsent getInstance() {
        return Companion.getInstance();
    }

    private static final String SHARED_PREFERENCES_TAG = "TFGGdprHelper";
    private static final String SHARED_PREFERENCES_PLAYER_CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE";
}
