/*
 * Client-side bidder resolver for video ads. It bundles the bid slot and consent settings into a
 * new BidderConfiguration, then asks the network for its video bidder adapter, passing the
 * listener along. The untyped result is whatever the network returns.
 */
package com.drabenex.xmediator.core.infrastructure.prebid;

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration;
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot;
import com.drabenex.xmediator.core.domain.prebid.ClientBidderResolver;
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork;
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration;
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.PrebidListener;

public final class VideoClientBidderFactory implements ClientBidderResolver {
    @Override
    public final Object resolve(ClientBidderNetwork clientBidderNetwork, BidSlot bidSlot, ConsentConfiguration consentConfiguration, PrebidListener listener) {
        return clientBidderNetwork.createVideoBidderAdapter(new BidderConfiguration(bidSlot, consentConfiguration), listener);
    }
}
