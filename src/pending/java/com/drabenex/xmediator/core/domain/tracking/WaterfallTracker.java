/*
 * Receives waterfall progress: a winning instance with its ad result, the overall ad result, and
 * network results keyed by instance id.
 */
package com.drabenex.xmediator.core.domain.tracking;

import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResult;
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult;
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallInstanceResult;

public interface WaterfallTracker {

    void onLoadResult(WaterfallInstanceResult.WinnerInstance instance, AdResult result);

    void onResult(AdResult result);

    void onNetworkResult(String instanceId, AdLoadResult.NetworkResult data);
}
