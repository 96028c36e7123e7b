/*
 * Builds a banner impression tracker for one impression from its id, the ad result being tracked
 * and a tracking handler that is passed in.
 */
package com.drabenex.xmediator.core.domain.banner.impressiontracking;

import com.drabenex.xmediator.core.domain.tracking.TrackingHandler;
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult;

public interface ImpressionTrackerFactory {
    BannerImpressionTracker create(String impressionId, AdResult adResult, TrackingHandler trackingHandler);
}
