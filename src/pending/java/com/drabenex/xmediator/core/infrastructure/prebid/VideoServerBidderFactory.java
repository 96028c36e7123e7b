/*
 * Video resolver that asks the given network for its video server-bidder adapter and passes the
 * network's Either result back unchanged.
 */
package com.drabenex.xmediator.core.infrastructure.prebid;

import com.drabenex.xmediator.core.domain.core.Either;
import com.drabenex.xmediator.core.domain.prebid.ServerBidderResolver;
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork;

public final class VideoServerBidderFactory implements ServerBidderResolver {
    @Override
    public final Either resolve(ServerBidderNetwork serverBidderNetwork) {
        return serverBidderNetwork.createVideoServerBidderAdapter();
    }
}
