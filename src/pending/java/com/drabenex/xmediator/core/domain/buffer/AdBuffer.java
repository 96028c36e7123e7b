/*
 * Single entry point for getting an ad by placement, instance id and type. Boolean flags choose
 * whether to bypass the cache and whether to grow it. The activity is passed as a WeakReference,
 * and the result is typed only as Object.
 */
package com.drabenex.xmediator.core.domain.buffer;

import com.drabenex.xmediator.core.api.entities.CustomProperties;
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenListener;
import com.drabenex.xmediator.core.domain.tracking.TrackingData;
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType;

import java.lang.ref.WeakReference;

public interface AdBuffer {
    Object getAd(String placement, String instanceId, AdType adType, WeakReference activity, CustomProperties customProperties, TrackingData data, boolean bypassCache, boolean growCache, FullscreenListener listener);
}
