/*
 * Ad formats an APS bid can target: banner, leaderboard, interstitial, rewarded video and
 * in-stream video; these constants carry no string value.
 */
package adsmanager.core.mediation.aps;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ApsFormat {
    BANNER,
    LEADERBOARD,
    INTERSTITIAL,
    REWARDED_VIDEO,
    INSTREAM_VIDEO;

    private static final EnumEntries<ApsFormat> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ApsFormat> getEntries() {
        return $ENTRIES;
    }
}
