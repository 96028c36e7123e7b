/*
 * Classifies a receipt as PRODUCTION or SANDBOX from a nullable purchase state integer.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum ReceiptType {
    PRODUCTION,

    SANDBOX;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final static class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * Only a non-null value equal to 0 yields SANDBOX. For example, mapType(0) is SANDBOX,
         * while mapType(null) and mapType(1) are PRODUCTION.
         */
        @NotNull
        public static final ReceiptType mapType(@Nullable Integer purchaseState) {
            return purchaseState != null && purchaseState.intValue() == 0 ? ReceiptType.SANDBOX : ReceiptType.PRODUCTION;
        }
    }
}
