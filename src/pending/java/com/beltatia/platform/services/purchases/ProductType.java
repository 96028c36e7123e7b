package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

import tennis.core.h61;
import tennis.core.n42;
import tennis.core.ws0;

public enum ProductType {
    IN_APP,
    SUBSCRIPTION;

    private static final h61 entries = n42.g(values());

    @NotNull
    public static h61 getEntries() {
        return entries;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(ws0 marker) {
            this();
        }

        @NotNull
        public final ProductType mapType(@NotNull String raw) {
            // Only the exact string "subs" maps to SUBSCRIPTION. Any other value, including "SUBS"
            // or an empty string, becomes IN_APP.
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
