// Stand-in for the Flexion FDK (not served by any registry): the outcome of a purchase.
package com.flexionmobile.fdk;

public enum PurchaseResultCode {
    SUCCESS,
    INCOMPLETE,
    USER_CANCELLED,
    PENDING,
    FAILED
}
