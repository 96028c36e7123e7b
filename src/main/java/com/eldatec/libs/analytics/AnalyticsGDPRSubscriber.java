/*
 * Sends a UserDataConsent event through an AnalyticsManager whenever a GDPRHelper reports that
 * consent is granted. subscribe registers an anonymous listener on the helper, and that listener
 * holds on to the manager it was given. Updates about whether consent should be asked are received
 * but ignored.
 */
package com.eldatec.libs.analytics;

import com.beltatia.platform.core.playerconsent.PlayerConsent;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class AnalyticsGDPRSubscriber {

    @NotNull
    public static final AnalyticsGDPRSubscriber INSTANCE = new AnalyticsGDPRSubscriber();

    private AnalyticsGDPRSubscriber() {
    }

    public static final void subscribe(@NotNull final AnalyticsManager analyticsManager, @NotNull GDPRHelper gdprHelper) {
        gdprHelper.addListener(new OnShouldAskForConsentListener() {
            @Override
            public void gdprConsentStatusUpdated(@NotNull PlayerConsent.ConsentStatus consentStatus) {
                // Each Granted update sends another event, so repeated grants send repeated
                // events, and any other status sends nothing.
                if (consentStatus == PlayerConsent.ConsentStatus.Granted) {
                    AnalyticsGDPRSubscriber.INSTANCE.sendGDPRGrantedEvent(analyticsManager);
                }
            }

            @Override
            public void shouldAskForConsentUpdated(boolean shouldAskForConsent) {
            }
        });
    }

    private final void sendGDPRGrantedEvent(AnalyticsManager analyticsManager) {
        Map<String, String> parameters = Collections.singletonMap("type", "AdvertisingIDForTargetedAds");
        analyticsManager.sendEvent("UserDataConsent", parameters);
    }
}
