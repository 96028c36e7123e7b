/*
 * Lists the two load behaviours, each tied to the string reported to analytics.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum LoadBehavior {
    HYBRID("HYBRID"),
    /**
     * The analytics value differs from the constant name: FAN_OUT reports PARALLEL.
     */
    FAN_OUT("PARALLEL");
    @NotNull
    private final String analyticsValue;
    private static final EnumEntries ENTRIES;
    private LoadBehavior(String value) {
        this.analyticsValue = value;
    }
    @NotNull
    public final String getAnalyticsValue() {
        return analyticsValue;
    }
    static {
        LoadBehavior[] values = values();
        // Built once at class load from values().
        ENTRIES = EnumEntriesKt.enumEntries(values);
    }
    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
