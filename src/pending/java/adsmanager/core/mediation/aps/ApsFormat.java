/*
 * Ad formats an APS bid can target: banner, leaderboard, interstitial, rewarded video and
 * in-stream video; these constants carry no string value.
 */
package adsmanager.core.mediation.aps;

import org.jetbrains.annotations.NotNull;

import tennis.ads.EntryList;
import tennis.ads.EntryLists;

public enum ApsFormat {
    BANNER,
    LEADERBOARD,
    INTERSTITIAL,
    REWARDED_VIDEO,
    INSTREAM_VIDEO;

    private static final EntryList $ENTRIES = EntryLists.of(values());

    @NotNull
    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
