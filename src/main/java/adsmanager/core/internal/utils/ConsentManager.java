package adsmanager.core.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.jvm.internal.Intrinsics;


public final class ConsentManager {
    /**
     * This is the same file DateChecker uses, so the keys in the two classes must stay distinct.
     */
    private static final String PREFS_NAME = "WildAds_Preferences";
    private static final String KEY_USER_CONSENT = "WildAds_UserConsent";
    @Nullable
    private static volatile SharedPreferences sharedPreferences;
    @NotNull
    public static final ConsentManager INSTANCE = new ConsentManager();

    private ConsentManager() {}

    /**
     * Reads the user consent status. Returns true by default or if not initialized.
     */
    public static boolean getUserConsent() {
        // Consent reads as true before initialize has run and whenever no flag is stored.
        SharedPreferences prefs = sharedPreferences;
        if (prefs == null) {
            return true;
        }
        if (prefs.contains(KEY_USER_CONSENT)) {
            return prefs.getBoolean(KEY_USER_CONSENT, true);
        } else {
            return true;
        }
    }

    /**
     * Sets the user consent status.
     * @param isUserConsent The new consent state.
     * @return true if the consent status was changed, false otherwise. Returns false if not initialized.
     */
    public static boolean setUserConsent(boolean isUserConsent) {
        SharedPreferences prefs = sharedPreferences;

        if (prefs == null) {
            return false;
        } else {
            // This is null when nothing is stored, so the first write always counts as a change,
            // even a write of true.
            Boolean oldConsent = prefs.contains(KEY_USER_CONSENT) ? prefs.getBoolean(KEY_USER_CONSENT, false) : null;
            SharedPreferences.Editor editor = prefs.edit();
            // apply() writes to disk asynchronously, but getUserConsent on the same instance sees
            // the new value at once.
            editor.putBoolean(KEY_USER_CONSENT, isUserConsent).apply();
            return !Intrinsics.areEqual(oldConsent, isUserConsent);
        }
    }

    /**
     * Removes the stored consent flag.
     */
    public static void clear() {
        SharedPreferences prefs = sharedPreferences;

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                SharedPreferences.Editor removedEditor = editor.remove(KEY_USER_CONSENT);

                if (removedEditor != null) {
                    removedEditor.apply();
                }
            }
        }
    }

    // Initialize with context to get SharedPreferences instance
    public static void initialize(@NotNull Context context) {
        // Each call replaces the instance, so the last context passed in wins.
        sharedPreferences = context.getSharedPreferences("WildAds_Preferences", Context.MODE_PRIVATE);
    }
}
