/*
 * Builds the analytics map for an APS session from its config and state. The map reports the state
 * value, whether an app key is set, which ad slots have UUIDs, and test mode, with every value as
 * a string.
 */
package adsmanager.core.mediation.aps;

import adsmanager.core.configuration.ApsConfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import tennis.ads.CollectionUtils;
import tennis.ads.KeyValuePair;
import tennis.ads.ListFactory;
import tennis.ads.MapUtils;
import tennis.ads.MutableListBuilder;
import tennis.ads.StringUtils;

public final class ApsSessionStateKt {
    /**
     * Checks slots in the fixed order banner, leader, interstitial, rewarded and keeps each one
     * whose UUID is non-null and non-blank. For example, setting only the banner and rewarded
     * UUIDs gives "banner,rewarded".
     */
    private static final String configuredSlots(ApsConfig $this$configuredSlots) {
        MutableListBuilder slots = ListFactory.createListBuilder();
        String bannerSlotUuid = $this$configuredSlots.getBannerSlotUuid();
        if (bannerSlotUuid != null && !StringUtils.isBlank(bannerSlotUuid)) {
            slots.add("banner");
        }
        String leaderSlotUuid = $this$configuredSlots.getLeaderSlotUuid();
        if (leaderSlotUuid != null && !StringUtils.isBlank(leaderSlotUuid)) {
            slots.add("leader");
        }
        String interstitialSlotUuid = $this$configuredSlots.getInterstitialSlotUuid();
        if (interstitialSlotUuid != null && !StringUtils.isBlank(interstitialSlotUuid)) {
            slots.add("interstitial");
        }
        String rewardedSlotUuid = $this$configuredSlots.getRewardedSlotUuid();
        if (rewardedSlotUuid != null && !StringUtils.isBlank(rewardedSlotUuid)) {
            slots.add("rewarded");
        }
        return CollectionUtils.joinToString$default(ListFactory.build(slots), ",", null, null, null, 62);
    }

    @NotNull
    public static final Map<String, String> sessionAnalyticsParams(@NotNull ApsConfig apsConfig, @NotNull ApsSessionState applicationState) {
        KeyValuePair[] pairs = new KeyValuePair[4];
        pairs[0] = new KeyValuePair("aps_state", applicationState.getValue());
        // Only the key's presence is sent, as "true" or "false", never the key itself.
        pairs[1] = new KeyValuePair("aps_app_key_present", String.valueOf(!StringUtils.isBlank(apsConfig.getAppKey())));
        pairs[2] = new KeyValuePair("aps_slots_configured", configuredSlots(apsConfig));
        // The boolean is rendered as "true" or "false", the same way as the key-present flag.
        pairs[3] = new KeyValuePair("aps_test_mode", String.valueOf(apsConfig.getTestMode()));
        return MapUtils.mapOf(pairs);
    }
}
