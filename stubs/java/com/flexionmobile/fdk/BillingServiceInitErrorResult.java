// Stand-in for the Flexion FDK (not served by any registry): a step that failed, with its message.
package com.flexionmobile.fdk;

public final class BillingServiceInitErrorResult {
    private final String message;

    public BillingServiceInitErrorResult(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
