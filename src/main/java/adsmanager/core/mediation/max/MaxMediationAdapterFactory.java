/*
 * Builds the MAX mediation adapter for the MediationId.MAX slot. create takes no state of its own:
 * it reads the activity, config, analytics, monitoring, APS and creative-guard dependencies from
 * the bundle and passes them to a new adapter on every call.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.configuration.MediationId;
import adsmanager.core.mediation.IWildMediationAdapter;
import adsmanager.core.mediation.IWildMediationAdapterFactory;
import adsmanager.core.mediation.MediationAdapterDeps;

public final class MaxMediationAdapterFactory implements IWildMediationAdapterFactory {
    private final MediationId id = MediationId.MAX;

    @Override
    public MediationId getId() {
        return this.id;
    }

    @Override
    public IWildMediationAdapter create(MediationAdapterDeps deps) {
        return new MaxMediationAdapter(deps.getAdsConfig(), deps.getMemoryMonitor(), deps.getActivity(), deps.getAdsAnalytics(), deps.getPlatformWrapper(), deps.getApsController(), deps.getTelemetry(), deps.getCreativeGuard());
    }
}
