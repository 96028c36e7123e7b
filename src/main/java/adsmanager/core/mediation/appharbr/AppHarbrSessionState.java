/*
 * Lists the outcomes of setting up an AppHarbr session: disabled, missing module or key,
 * unsupported mediation, initialized, pending or failed. Each constant carries a lowercase string
 * returned by getValue.
 */
package adsmanager.core.mediation.appharbr;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppHarbrSessionState {
    DISABLED("disabled"),
    MODULE_MISSING("module_missing"),
    KEY_MISSING("key_missing"),
    MEDIATION_UNSUPPORTED("mediation_unsupported"),
    INITIALIZED("initialized"),
    INIT_PENDING("init_pending"),
    INIT_FAILED("init_failed");

    /**
     * Built once from values(), so getEntries lists the constants in declaration order.
     */
    private static final EnumEntries<AppHarbrSessionState> $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String value;

    @NotNull
    public static EnumEntries<AppHarbrSessionState> getEntries() {
        return $ENTRIES;
    }

    AppHarbrSessionState(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
