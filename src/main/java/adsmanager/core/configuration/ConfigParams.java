/*
 * Holds one shared, fixed set of parameter keys, exposed through getALLOWED_KEYS.
 */
package adsmanager.core.configuration;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import kotlin.collections.SetsKt;


/** Param keys allowed to reach the config fetch. */
public final class ConfigParams {
    @NotNull
    public static final ConfigParams INSTANCE = new ConfigParams();
    /**
     * Membership uses exact string equality, so "GPU_NAME" is not treated as "gpu_name".
     */
    @NotNull public static final Set<String> ALLOWED_KEYS = SetsKt.setOf(new String[]{"attribution_source", "attribution_campaign", "attribution_campaign_id", "attribution_creative", "system_memory_size", "gpu_name"});

    private ConfigParams() {}

    @NotNull public final Set<String> getALLOWED_KEYS() {
        return ALLOWED_KEYS;
    }
}
