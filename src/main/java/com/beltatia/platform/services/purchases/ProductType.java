/*
 * Names the two product kinds, with a companion that turns a raw store type string into one of
 * them.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum ProductType {
    IN_APP,
    SUBSCRIPTION;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final ProductType mapType(@NotNull String raw) {
            // Only the exact, case-sensitive string "subs" gives SUBSCRIPTION; "SUBS", an empty
            // string or any other text falls to IN_APP.
            switch (raw) {
                case "subs":
                    return ProductType.SUBSCRIPTION;
                default:
                    return ProductType.IN_APP;
            }
        }

        private Companion() {
        }
    }
}
