// Stand-in for the Flexion FDK (not served by any registry): the billing service: it keeps the registered items and refuses each purchase, as it takes no payment.
package com.flexionmobile.fdk;

import com.flexionmobile.fdk.step.PurchaseDeveloperPayloadStep;
import com.flexionmobile.fdk.step.PurchaseErrorStep;
import com.flexionmobile.fdk.step.PurchaseSuccessStep;
import com.flexionmobile.fdk.step.StartStep;

import java.util.List;

/**
 * Keeps the item definitions without reading them; each purchase ignores its developer payload and
 * success callback, and start always reports an error, unlike the store, which takes payment.
 */
public final class BillingService {
    private List<ItemDefinition> itemDefinitions;

    BillingService(List<ItemDefinition> itemDefinitions) {
        this.itemDefinitions = itemDefinitions;
    }

    public void refreshItemDefinitions(List<ItemDefinition> itemDefinitions) {
        this.itemDefinitions = itemDefinitions;
    }

    public PurchaseDeveloperPayloadStep purchase(ItemDefinition item) {
        return new PurchaseRequest(item);
    }

    private static final class PurchaseRequest implements PurchaseDeveloperPayloadStep, PurchaseSuccessStep, PurchaseErrorStep, StartStep {
        private final ItemDefinition item;
        private Callback<PurchaseErrorResult> error;

        PurchaseRequest(ItemDefinition item) {
            this.item = item;
        }

        @Override
        public PurchaseSuccessStep developerPayload(String developerPayload) {
            return this;
        }

        @Override
        public PurchaseErrorStep onSuccess(Callback<PurchaseSuccessResult> success) {
            return this;
        }

        @Override
        public StartStep onError(Callback<PurchaseErrorResult> error) {
            this.error = error;
            return this;
        }

        @Override
        public void start() {
            error.onResult(new PurchaseErrorResult("No payment taken for " + item.getItemId() + ": this store takes no payment"));
        }
    }
}
