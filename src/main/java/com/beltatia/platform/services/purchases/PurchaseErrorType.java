/*
 * Enumerates the kinds of purchase failure, each carrying a fixed integer code running from 0 to
 * 10 in declaration order.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PurchaseErrorType {
    SKU_INVALID(0),
    FAILED(1),
    PRODUCT_ALREADY_OWNED(2),
    RECEIPT_INVALID(3),
    USER_CANCELED(4),
    PURCHASE_PENDING(5),
    RECEIPT_FAILED_TO_VALIDATE(6),
    SIGNATURE_INVALID(7),
    ALREADY_CONSUMING(8),
    VERIFICATION_FAILED(9),
    PRODUCT_NOT_LOADED(10);

    /**
     * Kept apart from the ordinal, so reordering the constants leaves each numeric code as written
     * in its declaration.
     */
    private final int errorCode;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    PurchaseErrorType(int errorCode) {
        this.errorCode = errorCode;
    }
    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getErrorCode$platform_release() {
        return errorCode;
    }

}
