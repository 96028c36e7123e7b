/* Stand-in for the AppLovin MAX SDK (no registry serves it): the rewarded ad's extra callback. */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
