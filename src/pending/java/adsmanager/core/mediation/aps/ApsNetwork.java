/*
 * Mediation setups named for APS: MAX, AdMob, Google Ad Manager or a custom one; these are plain
 * constants with no string value.
 */
package adsmanager.core.mediation.aps;

import org.jetbrains.annotations.NotNull;

import tennis.ads.EntryList;
import tennis.ads.EntryLists;

public enum ApsNetwork {
    MAX,
    ADMOB,
    GOOGLE_AD_MANAGER,
    CUSTOM_MEDIATION;

    private static final EntryList $ENTRIES = EntryLists.of(values());

    @NotNull
    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
