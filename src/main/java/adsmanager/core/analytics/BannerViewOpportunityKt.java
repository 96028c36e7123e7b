/*
 * Returns the wall-clock milliseconds elapsed since a banner view opportunity's timestamp; a null
 * argument throws through getClass.
 */
package adsmanager.core.analytics;

import org.jetbrains.annotations.NotNull;

public final class BannerViewOpportunityKt {
    public static final long millisecondsSinceStart(@NotNull BannerViewOpportunity opportunity) {
        opportunity.getClass();
        return System.currentTimeMillis() - opportunity.getTimestamp();
    }
}
