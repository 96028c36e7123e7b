/*
 * Function1 reference bound to a ReceiptVerifier and handed to each ValidateReceiptTask, giving it
 * a way to call the package-private retryVerifyReceipt. The untyped invoke casts its argument to
 * RetryInfo, so any other type throws ClassCastException; it returns Unit.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.Unit;

final class RetryVerifyReference extends FunctionReferenceImpl implements Function1 {
    public RetryVerifyReference(Object obj) {
        super(1, obj, ReceiptVerifier.class, "retryVerifyReceipt", "retryVerifyReceipt(Lcom/beltatia/platform/services/purchases/google/verifier/ValidateReceiptTask$RetryInfo;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((ValidateReceiptTask.RetryInfo) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull ValidateReceiptTask.RetryInfo retryInfo) {
        ((ReceiptVerifier) this.receiver).retryVerifyReceipt(retryInfo);
    }
}
