/*
 * Turns a Play Billing ProductDetails into the platform's ProductInfo, taking the price from the
 * first subscription offer or from the one-time offer depending on the mapped product type. Both
 * price paths fill the shared PriceInfo holder and replace missing price text or currency with an
 * empty string and missing micros with 0, so only the product id and title can make the conversion
 * fail.
 */
package com.beltatia.platform.services.purchases.google;

import com.android.billingclient.api.ProductDetails;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductType;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

public final class GoogleProductInfoMapperKt {
    /**
     * A pricing phase priced at 0 micros is treated as a free trial and skipped when choosing the
     * subscription price.
     */
    private static final long FREE_TRIAL_PRICE = 0L;

    @NotNull
    public static final ProductInfo toProductInfo(@NotNull ProductDetails productDetails) {
        Objects.requireNonNull(productDetails);
        PriceInfo priceResult;
        // Any type other than SUBSCRIPTION, including one mapType does not recognise, is priced
        // from the one-time offer.
        if (ProductType.Companion.mapType(productDetails.getProductType()) == ProductType.SUBSCRIPTION) {
            priceResult = getSubsPrice(productDetails);
        } else {
            priceResult = getInAppPrice(productDetails);
        }

        // Product id and title are required; a null for either throws NullPointerException instead
        // of producing a ProductInfo.
        return new ProductInfo(
                Objects.requireNonNull(productDetails.getProductId()),
                priceResult.getPrice(),
                priceResult.getMicrosPrice(),
                Objects.requireNonNull(productDetails.getTitle()),
                priceResult.getCurrencyCode()
        );
    }

    private static PriceInfo getInAppPrice(ProductDetails productDetail) {
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetail.getOneTimePurchaseOfferDetails();
        String price = offerDetails != null ? offerDetails.getFormattedPrice() : null;
        if (price == null) {
            price = "";
        }

        // The offer details are fetched again before each field; a null at any point gives that
        // field its default rather than failing.
        offerDetails = productDetail.getOneTimePurchaseOfferDetails();
        long micros = offerDetails != null ? offerDetails.getPriceAmountMicros() : 0L;

        offerDetails = productDetail.getOneTimePurchaseOfferDetails();
        String currencyCode = offerDetails != null ? offerDetails.getPriceCurrencyCode() : null;
        if (currencyCode == null) {
            currencyCode = "";
        }

        return new PriceInfo(price, micros, currencyCode);
    }

    private static PriceInfo getSubsPrice(ProductDetails productDetail) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetail.getSubscriptionOfferDetails();
        // Only the first subscription offer is considered; a null or empty offer list leaves
        // pricingPhase null and yields an empty price with 0 micros.
        ProductDetails.SubscriptionOfferDetails firstOffer = offers != null
                ? (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(offers)
                : null;
        ProductDetails.PricingPhases pricingPhases = firstOffer != null ? firstOffer.getPricingPhases() : null;
        List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases != null
                ? pricingPhases.getPricingPhaseList()
                : null;

        // First phase that is not a free trial
        ProductDetails.PricingPhase pricingPhase = null;
        // Example: phases of 0 micros (trial) and then 4990000 micros (monthly) select the second
        // phase; if every phase is 0 micros, none is chosen and the defaults below apply.
        if (pricingPhaseList != null) {
            for (ProductDetails.PricingPhase phase : pricingPhaseList) {
                if (phase.getPriceAmountMicros() != FREE_TRIAL_PRICE) {
                    pricingPhase = phase;
                    break;
                }
            }
        }

        String price = pricingPhase != null ? pricingPhase.getFormattedPrice() : null;
        if (price == null) {
            price = "";
        }
        long micros = pricingPhase != null ? pricingPhase.getPriceAmountMicros() : 0L;
        String currencyCode = pricingPhase != null ? pricingPhase.getPriceCurrencyCode() : null;
        if (currencyCode == null) {
            currencyCode = "";
        }

        return new PriceInfo(price, micros, currencyCode);
    }
}
