/*
 * No-argument function that ReceiptVerifier.retryVerifyReceipt passes to RetryHelper.retry. When
 * invoked, it calls onException on the listener held in RetryInfo with a fixed message, then
 * returns Unit as Function0 requires.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class RetryExhaustedCallback extends Lambda implements Function0 {
    final ValidateReceiptTask.RetryInfo retryInfo;

    public RetryExhaustedCallback(ValidateReceiptTask.RetryInfo retryInfo) {
        super(0);
        this.retryInfo = retryInfo;
    }

    @Override
    public Object invoke() {
        notifyRetriesExhausted();
        return Unit.INSTANCE;
    }

    public final void notifyRetriesExhausted() {
        this.retryInfo.getListener().onException(new Exception("The SDK was not able to validate the receipt and it was not able to fix this by retrying. It will try again on the next session or when RestorePurchases is called"));
    }
}
