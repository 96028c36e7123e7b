/*
 * Builds a one-entry analytics parameter map that records the do-not-sell privacy setting as
 * "true" or "false", or as "unset" when the config holds null.
 */
package adsmanager.core.mediation;

import adsmanager.core.configuration.PrivacyConfig;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class DoNotSellAnalyticsKt {
    @NotNull
    public static final Map<String, String> doNotSellAnalyticsParams(@NotNull PrivacyConfig privacyConfig) {
        Boolean doNotSell = privacyConfig.getDoNotSell();
        String value = doNotSell != null ? String.valueOf(doNotSell.booleanValue()) : null;
        if (value == null) {
            value = "unset";
        }
        // Collections.singletonMap is immutable, so callers must copy the map before adding more
        // parameters.
        Map map = Collections.singletonMap("do_not_sell", value);
        return map;
    }
}
