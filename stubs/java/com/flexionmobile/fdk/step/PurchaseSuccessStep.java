// Stand-in for the Flexion FDK (not served by any registry): a step of the purchase flow.
package com.flexionmobile.fdk.step;

import com.flexionmobile.fdk.Callback;
import com.flexionmobile.fdk.PurchaseSuccessResult;

public interface PurchaseSuccessStep {
    PurchaseErrorStep onSuccess(Callback<PurchaseSuccessResult> success);
}
