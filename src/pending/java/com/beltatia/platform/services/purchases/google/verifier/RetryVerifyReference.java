package com.beltatia.platform.services.purchases.google.verifier;

import org.jetbrains.annotations.NotNull;

import tennis.core.gl1;
import tennis.core.hm1;
import tennis.core.ho4;

/**
 * Function object bound to one ReceiptVerifier; it forwards each RetryInfo to that instance's
 * retryVerifyReceipt. The name and signature passed to super must match that method.
 */
final class RetryVerifyReference extends hm1 implements gl1 {
    public RetryVerifyReference(Object obj) {
        super(1, obj, ReceiptVerifier.class, "retryVerifyReceipt", "retryVerifyReceipt(Lcom/beltatia/platform/services/purchases/google/verifier/ValidateReceiptTask$RetryInfo;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((ValidateReceiptTask.RetryInfo) obj);
        return ho4.a;
    }

    public final void invoke(@NotNull ValidateReceiptTask.RetryInfo retryInfo) {
        ((ReceiptVerifier) this.receiver).retryVerifyReceipt(retryInfo);
    }
}
