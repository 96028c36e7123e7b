/*
 * GDPRHelper.setConsentStatus calls gdprConsentStatusUpdated on each listener after saving the
 * status. The other callback carries whether consent should be asked.
 */
package com.eldatec.libs.gdpr;

import com.beltatia.platform.core.playerconsent.PlayerConsent;

import org.jetbrains.annotations.NotNull;

/**
 * Hears the player's consent (GDPR) change.
 */
public interface OnShouldAskForConsentListener {
    void gdprConsentStatusUpdated(@NotNull PlayerConsent.ConsentStatus consentStatus);

    void shouldAskForConsentUpdated(boolean shouldAskForConsent);
}
