package com.beltatia.platform.services.purchases.google.verifier;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.fl3;
import tennis.core.ij0;
import tennis.core.j23;
import tennis.core.mw;
import tennis.core.vd3;
import tennis.core.wq1;
import tennis.core.zp4;

/**
 * Takes the full URL, two string maps and the request body. The response comes back through the
 * continuation argument, not as a plain return value.
 */
public interface ReceiptVerifierService {

    @j23
    @Nullable
    Object validateReceipt(@zp4 @NotNull String str, @vd3 @NotNull Map<String, String> map, @wq1 @NotNull Map<String, String> map2, @mw @NotNull ReceiptVerifierBody receiptVerifierBody, @NotNull ij0<? super fl3<ReceiptVerifierResponse>> continuation);
}
