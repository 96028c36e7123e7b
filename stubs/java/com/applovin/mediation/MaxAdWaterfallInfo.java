/* Stand-in for the AppLovin MAX SDK (no registry serves it): the waterfall an ad request went through. */
package com.applovin.mediation;

import java.util.List;

public final class MaxAdWaterfallInfo {
    private final String name;
    private final long latencyMillis;
    private final List<MaxNetworkResponseInfo> networkResponses;

    public MaxAdWaterfallInfo(String name, long latencyMillis, List<MaxNetworkResponseInfo> networkResponses) {
        this.name = name;
        this.latencyMillis = latencyMillis;
        this.networkResponses = networkResponses;
    }

    public String getName() {
        return name;
    }

    /** The stand-in runs no A/B test. */
    public String getTestName() {
        return null;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return networkResponses;
    }
}
