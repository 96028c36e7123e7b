/*
 * Mediation setups named for APS: MAX, AdMob, Google Ad Manager or a custom one; these are plain
 * constants with no string value.
 */
package adsmanager.core.mediation.aps;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ApsNetwork {
    MAX,
    ADMOB,
    GOOGLE_AD_MANAGER,
    CUSTOM_MEDIATION;

    private static final EnumEntries<ApsNetwork> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ApsNetwork> getEntries() {
        return $ENTRIES;
    }
}
