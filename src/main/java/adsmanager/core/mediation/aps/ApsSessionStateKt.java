/*
 * Builds the analytics map for an APS session from its config and state. The map reports the state
 * value, whether an app key is set, which ad slots have UUIDs, and test mode, with every value as
 * a string.
 */
package adsmanager.core.mediation.aps;

import adsmanager.core.configuration.ApsConfig;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class ApsSessionStateKt {
    /**
     * Checks slots in the fixed order banner, leader, interstitial, rewarded and keeps each one
     * whose UUID is non-null and non-blank. For example, setting only the banner and rewarded
     * UUIDs gives "banner,rewarded".
     */
    private static final String configuredSlots(ApsConfig $this$configuredSlots) {
        List<String> slots = CollectionsKt.createListBuilder();
        String bannerSlotUuid = $this$configuredSlots.getBannerSlotUuid();
        if (bannerSlotUuid != null && !StringsKt.isBlank(bannerSlotUuid)) {
            slots.add("banner");
        }
        String leaderSlotUuid = $this$configuredSlots.getLeaderSlotUuid();
        if (leaderSlotUuid != null && !StringsKt.isBlank(leaderSlotUuid)) {
            slots.add("leader");
        }
        String interstitialSlotUuid = $this$configuredSlots.getInterstitialSlotUuid();
        if (interstitialSlotUuid != null && !StringsKt.isBlank(interstitialSlotUuid)) {
            slots.add("interstitial");
        }
        String rewardedSlotUuid = $this$configuredSlots.getRewardedSlotUuid();
        if (rewardedSlotUuid != null && !StringsKt.isBlank(rewardedSlotUuid)) {
            slots.add("rewarded");
        }
        return CollectionsKt.joinToString(CollectionsKt.build(slots), ",", "", "", -1, "...", null);
    }

    @NotNull
    public static final Map<String, String> sessionAnalyticsParams(@NotNull ApsConfig apsConfig, @NotNull ApsSessionState applicationState) {
        Pair[] pairs = new Pair[4];
        pairs[0] = new Pair("aps_state", applicationState.getValue());
        // Only the key's presence is sent, as "true" or "false", never the key itself.
        pairs[1] = new Pair("aps_app_key_present", String.valueOf(!StringsKt.isBlank(apsConfig.getAppKey())));
        pairs[2] = new Pair("aps_slots_configured", configuredSlots(apsConfig));
        // The boolean is rendered as "true" or "false", the same way as the key-present flag.
        pairs[3] = new Pair("aps_test_mode", String.valueOf(apsConfig.getTestMode()));
        return MapsKt.mapOf(pairs);
    }
}
