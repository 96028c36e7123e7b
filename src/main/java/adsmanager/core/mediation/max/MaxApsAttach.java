/*
 * Copies an APS bid result into MAX extra parameters through the setter the caller passes in. A
 * failed bid sends its error under amazon_ad_error, and a successful bid sends its response under
 * amazon_ad_response.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.mediation.aps.ApsBid;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MaxApsAttach {
    @NotNull
    public static final MaxApsAttach INSTANCE = new MaxApsAttach();
    @NotNull
    private static final String KEY_ERROR = "amazon_ad_error";
    @NotNull
    private static final String KEY_RESPONSE = "amazon_ad_response";

    private MaxApsAttach() {}

    public final void apply(@Nullable ApsBid bid, @NotNull Function2<? super String, Object, Unit> setExtraParameter) {
        // A null bid, or a null error or response, sets nothing, so any value set earlier is left
        // untouched.
        if (bid == null) return;
        // A failed bid returns before the response is read, so it never sets both keys.
        if (!bid.isSuccess()) {
            Object err = bid.getError();
            if (err != null) setExtraParameter.invoke("amazon_ad_error", err);
            return;
        }
        Object response = bid.getResponse();
        if (response != null) setExtraParameter.invoke("amazon_ad_response", response);
    }
}
