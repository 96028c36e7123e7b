/*
 * Holds configuration-wide constants and the guards that replace unusable numeric settings with a
 * neutral 1.0.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;

public final class ConfigKt {
    /** Idle limit in seconds (one day). */
    public static final int MAX_IDLE_SECONDS = 86400;

    /** Placement config with every field at its default (built by the no-argument constructor). */
    @NotNull
    static final InterstitialPlacementConfig IDLE_DEFAULTS = new InterstitialPlacementConfig();

    public static final double sanitizeScoreMultiplier(double $this$sanitizeScoreMultiplier) {
        // Keeps finite values of zero or more. NaN (whose abs fails the comparison), infinities
        // and negatives become 1.0, so -0.5 gives 1.0 and 0.0 stays 0.0.
        return (Math.abs($this$sanitizeScoreMultiplier) <= Double.MAX_VALUE && $this$sanitizeScoreMultiplier >= 0.0) ? $this$sanitizeScoreMultiplier : 1.0;
    }

    public static final double sanitizeStrategyWeight(double $this$sanitizeStrategyWeight) {
        // Stricter than the score multiplier because zero is also replaced: 0.0 and -2.0 both give
        // 1.0, while 2.5 is kept.
        return (Math.abs($this$sanitizeStrategyWeight) <= Double.MAX_VALUE && $this$sanitizeStrategyWeight > 0.0) ? $this$sanitizeStrategyWeight : 1.0;
    }
}
