/* Stand-in for the AppLovin MAX SDK (no registry serves it): a mediated network of the waterfall. */
package com.applovin.mediation;

public final class MaxMediatedNetworkInfo {
    private final String name;

    public MaxMediatedNetworkInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
