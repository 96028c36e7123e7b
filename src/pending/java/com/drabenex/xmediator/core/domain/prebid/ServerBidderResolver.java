/*
 * Resolves a server bidder network into an Either whose type parameters are left raw, so its sides
 * are not fixed by this signature.
 */
package com.drabenex.xmediator.core.domain.prebid;

import com.drabenex.xmediator.core.domain.core.Either;
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork;

public interface ServerBidderResolver {
    Either resolve(ServerBidderNetwork network);
}
