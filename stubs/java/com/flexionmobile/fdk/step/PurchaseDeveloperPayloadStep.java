// Stand-in for the Flexion FDK (not served by any registry): a step of the purchase flow.
package com.flexionmobile.fdk.step;


public interface PurchaseDeveloperPayloadStep {
    PurchaseSuccessStep developerPayload(String developerPayload);
}
