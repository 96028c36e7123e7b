/* Stand-in for the AppLovin MAX SDK (no registry serves it): the paid-impression callback. */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
