/*
 * Enumerates eight initialization failure constants, each paired with a fixed snake_case string
 * from getValue; for example, CONFIG_DECODE_ERROR gives 'config_decode_error'. getEntries returns
 * the constants in declaration order as a Kotlin EnumEntries list, built once from values().
 */
package adsmanager.core.analytics;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SdkInitFailureReason {
    INVALID_PLAYER_ID("invalid_player_id"),
    NO_CONFIG_NO_CACHE("no_config_no_cache"),
    CONFIG_DECODE_ERROR("config_decode_error"),
    CONFIG_NOT_FOUND("config_not_found"),
    MEDIATION_INIT_FAILED("mediation_init_failed"),
    CONFIG_FETCH_ATTEMPT_FAILED("config_fetch_attempt_failed"),
    DISABLED_BY_CONFIG("disabled_by_config"),
    TOTAL_MEMORY_BELOW_MINIMUM("total_memory_below_minimum");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String value;

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    SdkInitFailureReason(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
