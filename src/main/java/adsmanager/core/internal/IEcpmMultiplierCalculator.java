/*
 * Declares scoring for an ad from its info through ad network, creative and overall eCPM
 * multipliers, each taking a possibly null ad info, plus an effective score. multipliersFor
 * returns the multipliers as one object, setCreativeIds takes a list of creative ids, and
 * configuration changes are observed.
 */
package adsmanager.core.internal;

import adsmanager.core.analytics.AdScoreMultipliers;
import adsmanager.core.configuration.IConfigObserver;
import adsmanager.core.mediation.WildAdInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IEcpmMultiplierCalculator extends IConfigObserver {

    public abstract double adNetworkMultiplier(@Nullable WildAdInfo adInfo);

    public abstract double creativeMultiplier(@Nullable WildAdInfo adInfo);

    public abstract double ecpmMultiplier(@Nullable WildAdInfo adInfo);

    public abstract double getEffectiveScore(@Nullable WildAdInfo adInfo);

    public abstract @NotNull AdScoreMultipliers multipliersFor(@Nullable WildAdInfo adInfo);

    public abstract void setCreativeIds(@NotNull List<String> creativeIds);
}
