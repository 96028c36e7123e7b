package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.EnumUtils;
import tennis.core.h61;
import tennis.core.ws0;

public enum ReceiptType {
    PRODUCTION,

    SANDBOX;

    private static final h61 $ENTRIES = EnumUtils.entriesOf(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    public static h61 getEntries() {
        return $ENTRIES;
    }

    public final static class Companion {
        public Companion(ws0 marker) {
            this();
        }

        private Companion() {}

        @NotNull
        public final ReceiptType mapType(@Nullable Integer purchaseState) {
            // Only an explicit 0 maps to SANDBOX. Null and every other value, such as 1, map to
            // PRODUCTION.
            return purchaseState != null && purchaseState.intValue() == 0 ? ReceiptType.SANDBOX : ReceiptType.PRODUCTION;
        }
    }
}
