/* Stand-in for the AppLovin MAX SDK (no registry serves it): one network's answer in a waterfall. */
package com.applovin.mediation;

public final class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final AdLoadState adLoadState;
    private final MaxError error;
    private final long latencyMillis;

    public MaxNetworkResponseInfo(MaxMediatedNetworkInfo mediatedNetwork, AdLoadState adLoadState, MaxError error, long latencyMillis) {
        this.mediatedNetwork = mediatedNetwork;
        this.adLoadState = adLoadState;
        this.error = error;
        this.latencyMillis = latencyMillis;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return mediatedNetwork;
    }

    public AdLoadState getAdLoadState() {
        return adLoadState;
    }

    public MaxError getError() {
        return error;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    /** Every network of the stand-in bids. */
    public boolean isBidding() {
        return true;
    }
}
