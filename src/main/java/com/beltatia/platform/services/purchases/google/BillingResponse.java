/*
 * Wraps the integer response codes of the Play Billing client in enum constants, each carrying its
 * code and a readable label, and offers a lookup from a raw code back to a constant that never
 * returns null.
 */
package com.beltatia.platform.services.purchases.google;

import org.jetbrains.annotations.NotNull;

public enum BillingResponse {
    SERVICE_TIMEOUT(-3, "BillingClient.BillingResponseCode.SERVICE_TIMEOUT"),
    FEATURE_NOT_SUPPORTED(-2, "BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED"),
    SERVICE_DISCONNECTED(-1, "BillingClient.BillingResponseCode.SERVICE_DISCONNECTED"),
    OK(0, "BillingClient.BillingResponseCode.OK"),
    USER_CANCELED(1, "BillingClient.BillingResponseCode.USER_CANCELED"),
    SERVICE_UNAVAILABLE(2, "BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE"),
    BILLING_UNAVAILABLE(3, "BillingClient.BillingResponseCode.BILLING_UNAVAILABLE"),
    ITEM_UNAVAILABLE(4, "BillingClient.BillingResponseCode.ITEM_UNAVAILABLE"),
    DEVELOPER_ERROR(5, "BillingClient.BillingResponseCode.DEVELOPER_ERROR"),
    ERROR(6, "BillingClient.BillingResponseCode.ERROR"),
    ITEM_ALREADY_OWNED(7, "BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED"),
    ITEM_NOT_OWNED(8, "BillingClient.BillingResponseCode.ITEM_NOT_OWNED"),
    /**
     * Integer.MAX_VALUE keeps this fallback outside the range of the listed codes, so getByCode
     * returns it only when no other constant matches.
     */
    UNKOWN(Integer.MAX_VALUE, "BillingClient.BillingResponseCode.UNKOWN");

    private final int code;
    private final String label;

    BillingResponse(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public static final class Companion {
        private Companion() {}

        @NotNull
        public static BillingResponse getByCode(int code) {
            BillingResponse response = null;

            for (BillingResponse r : BillingResponse.values()) {
                if (r.code == code) {
                    response = r;
                    break;
                }
            }

            if (response == null) {
                response = BillingResponse.UNKOWN;
            }

            return response;
        }
    }

    /**
     * Single shared instance of the holder class; getByCode is static, so it can be called through
     * this field or through the class.
     */
    public static final Companion Companion = new Companion();
}
