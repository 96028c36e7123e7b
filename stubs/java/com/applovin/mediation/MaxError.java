/* Stand-in for the AppLovin MAX SDK (no registry serves it): a load or display error. */
package com.applovin.mediation;

public final class MaxError {
    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;

    public MaxError(int code, String message, MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The stand-in's networks report no codes of their own. */
    public int getMediatedNetworkErrorCode() {
        return 0;
    }

    public String getMediatedNetworkErrorMessage() {
        return "";
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
