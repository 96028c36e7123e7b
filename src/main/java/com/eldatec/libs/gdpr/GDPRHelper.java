package com.eldatec.libs.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatia.platform.core.playerconsent.PlayerConsent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the player's consent to data use (GDPR): it keeps the status in the preferences that PlayerConsent reads as the
 * legacy consent, and tells each listener when the status is set.
 */
public final class GDPRHelper {
    private static final String SHARED_PREFERENCES_TAG = "TFGGdprHelper";
    private static final String SHARED_PREFERENCES_PLAYER_CONSENT_KEY = "TFG_GDPR_CONSENT_VALUE";

    private final SharedPreferences sharedPreferences;
    private final List<OnShouldAskForConsentListener> listeners = new CopyOnWriteArrayList<>();

    public GDPRHelper(@NotNull Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
    }

    public void addListener(@NotNull OnShouldAskForConsentListener listener) {
        listeners.add(listener);
    }

    public void setConsentStatus(@NotNull PlayerConsent.ConsentStatus consentStatus) {
        sharedPreferences.edit().putInt(SHARED_PREFERENCES_PLAYER_CONSENT_KEY, consentStatus.getValue()).apply();
        for (OnShouldAskForConsentListener listener : listeners) {
            listener.gdprConsentStatusUpdated(consentStatus);
        }
    }
}
