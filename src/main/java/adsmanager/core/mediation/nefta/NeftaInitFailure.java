/*
 * Names why Nefta did not start, each with a lowercase string that NeftaController logs as
 * error_code and sends to analytics as the failure reason.
 */
package adsmanager.core.mediation.nefta;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Why Nefta did not start. */
public enum NeftaInitFailure {
    /**
     * start reports the first three before calling initialize; SDK_THREW is reported when
     * initialize throws.
     */
    MODULE_MISSING("module_missing"),
    NO_APP_ID("no_app_id"),
    MEDIATION_NOT_SUPPORTED("mediation_not_supported"),
    SDK_THREW("sdk_threw"),
    INVALID_INIT_RESPONSE("invalid_init_response");

    private static final EnumEntries<NeftaInitFailure> $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String value;

    NeftaInitFailure(String value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<NeftaInitFailure> getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
