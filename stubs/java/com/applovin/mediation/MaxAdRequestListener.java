/* Stand-in for the AppLovin MAX SDK (no registry serves it): the banner request callback. */
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
