/*
 * Turns a Loadable, its AdResult and a LoadRequest into a LoadActionResult. Unlike AdLoader, it
 * returns directly, with no Continuation.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions;

import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable;
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult;
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadActionResult;
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadRequest;

public interface LoadAction {
    LoadActionResult runLoad(Loadable loadable, AdResult adResult, LoadRequest loadRequest);
}
