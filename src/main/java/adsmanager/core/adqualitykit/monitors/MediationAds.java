/*
 * Reads a bid response string from an ad object by reflection, so no compile-time dependency on
 * the class named by MAX_AD is needed.
 */
package adsmanager.core.adqualitykit.monitors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Result;

/**
 * An ad object's mediation response, when its SDK exposes one.
 */
public final class MediationAds {

    @NotNull
    private static final String MAX_AD = "com.applovin.mediation.MaxAd";

    @NotNull
    public static final MediationAds INSTANCE = new MediationAds();

    private MediationAds() {}

    /** `null` when the SDK exposes no response or it is empty. */
    @Nullable
    public final String bidResponse(@NotNull Object ad) {
        Object result;
        try {
            // The class is loaded without being initialized and through the ad's own class loader.
            // If the class is missing, the exception is caught and the result is null.
            Class<?> type = Class.forName(MAX_AD, false, ad.getClass().getClassLoader());
            if (!type.isInstance(ad)) {
                return null;
            }
            Object value = type.getMethod("getAdValue", String.class).invoke(ad, "bid_response");
            result = value instanceof String ? value : null;
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        String response = (String) (result instanceof Result.Failure ? null : result);
        // A missing class, a non-instance, a non-String value, an empty string, or any exception
        // from the reflective call all give null.
        return response != null && response.length() > 0 ? response : null;
    }
}
