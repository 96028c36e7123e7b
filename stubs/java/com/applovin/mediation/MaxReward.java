/* Stand-in for the AppLovin MAX SDK (no registry serves it): the reward handed to onUserRewarded. */
package com.applovin.mediation;

public final class MaxReward {
}
