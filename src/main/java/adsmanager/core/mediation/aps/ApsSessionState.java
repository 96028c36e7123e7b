/*
 * States an APS session can reach: initialized, missing module or binding, disabled, consent
 * denied, or init failed. getValue gives the lowercase string that sessionAnalyticsParams reports
 * as aps_state.
 */
package adsmanager.core.mediation.aps;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ApsSessionState {
    INITIALIZED("initialized"),
    MODULE_MISSING("module_missing"),
    BINDING_MISSING("binding_missing"),
    DISABLED("disabled"),
    CONSENT_DENIED("consent_denied"),
    INIT_FAILED("init_failed");

    private static final EnumEntries<ApsSessionState> $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String value;

    @NotNull
    public static EnumEntries<ApsSessionState> getEntries() {
        return $ENTRIES;
    }

    ApsSessionState(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
