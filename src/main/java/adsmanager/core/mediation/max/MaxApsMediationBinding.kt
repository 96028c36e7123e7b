package adsmanager.core.mediation.max

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.aps.ApsNetwork
import adsmanager.core.mediation.aps.IApsMediationBinding

/** Lets APS bid for MAX sessions; registered in META-INF/services. */
class MaxApsMediationBinding : IApsMediationBinding {
    override val mediation: MediationId = MediationId.MAX
    override val apsNetwork: ApsNetwork = ApsNetwork.MAX
}
