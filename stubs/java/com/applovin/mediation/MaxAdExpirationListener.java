/* Stand-in for the AppLovin MAX SDK (no registry serves it): the expired-ad reload callback (the stand-in's ads do not expire). */
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
