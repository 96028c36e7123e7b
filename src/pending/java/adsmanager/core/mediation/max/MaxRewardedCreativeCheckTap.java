/*
 * Rewarded-ad listener that hands the wrapped listener and a `CreativeCheck` to its base class,
 * and adds the reward callback that the base does not declare.
 */
package adsmanager.core.mediation.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import org.jetbrains.annotations.NotNull;

import tennis.ads.CreativeCheck;

public final class MaxRewardedCreativeCheckTap extends MaxCreativeCheckTap implements MaxRewardedAdListener {
    @NotNull
    private final MaxRewardedAdListener wrapper;

    public MaxRewardedCreativeCheckTap(@NotNull MaxRewardedAdListener wrapper, @NotNull CreativeCheck check) {
        super(wrapper, check);
        this.wrapper = wrapper;
    }

    @Override
    public void onUserRewarded(@NotNull MaxAd ad, @NotNull MaxReward reward) {
        // Reward events go straight to the wrapped listener, with no use of the creative check.
        this.wrapper.onUserRewarded(ad, reward);
    }
}
