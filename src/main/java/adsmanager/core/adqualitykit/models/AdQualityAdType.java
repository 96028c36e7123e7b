/*
 * Lists the ad formats the quality kit tells apart. Each format carries a lowercase string value
 * for reporting, and the format can say whether it covers the whole screen.
 */
package adsmanager.core.adqualitykit.models;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdQualityAdType {
    UNKNOWN("unknown"),
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded");

    private static final EnumEntries<AdQualityAdType> entries = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String stringValue;

    AdQualityAdType(String stringValue) {
        this.stringValue = stringValue;
    }

    @NotNull
    public static EnumEntries<AdQualityAdType> getEntries() {
        return entries;
    }

    @NotNull
    public final String getStringValue() {
        return stringValue;
    }

    /**
     * Only interstitial and rewarded ads count as fullscreen, so UNKNOWN is treated like a banner
     * here.
     */
    public final boolean isFullscreen() {
        return this == INTERSTITIAL || this == REWARDED;
    }
}
