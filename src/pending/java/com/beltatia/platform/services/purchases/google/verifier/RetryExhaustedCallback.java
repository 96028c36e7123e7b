package com.beltatia.platform.services.purchases.google.verifier;

import tennis.core.el1;
import tennis.core.ho4;
import tennis.core.z82;

/**
 * Given to retryHelper as the give-up callback. Passes the listener in RetryInfo one exception,
 * whose message says validation will be tried again later.
 */
final class RetryExhaustedCallback extends z82 implements el1 {
    final ValidateReceiptTask.RetryInfo retryInfo;

    public RetryExhaustedCallback(ValidateReceiptTask.RetryInfo retryInfo) {
        super(0);
        this.retryInfo = retryInfo;
    }

    @Override
    public Object invoke() {
        notifyRetriesExhausted();
        return ho4.a;
    }

    public final void notifyRetriesExhausted() {
        this.retryInfo.getListener().onException(new Exception("The SDK was not able to validate the receipt and it was not able to fix this by retrying. It will try again on the next session or when RestorePurchases is called"));
    }
}
