/*
 * Rewarded-ad listener that hands the wrapped listener and a creative-check hook to its base class,
 * and adds the reward callback that the base does not declare.
 */
package adsmanager.core.mediation.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class MaxRewardedCreativeCheckTap extends MaxCreativeCheckTap implements MaxRewardedAdListener {
    @NotNull
    private final MaxRewardedAdListener wrapper;

    public MaxRewardedCreativeCheckTap(@NotNull MaxRewardedAdListener wrapper, @NotNull Function1<? super MaxAd, Unit> check) {
        super(wrapper, check);
        this.wrapper = wrapper;
    }

    @Override
    public void onUserRewarded(@NotNull MaxAd ad, @NotNull MaxReward reward) {
        // Reward events go straight to the wrapped listener, with no use of the creative check.
        this.wrapper.onUserRewarded(ad, reward);
    }
}
