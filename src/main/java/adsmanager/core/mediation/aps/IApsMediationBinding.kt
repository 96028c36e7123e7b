package adsmanager.core.mediation.aps

import adsmanager.core.configuration.MediationId

/**
 * Ties APS to one mediation: the mediation module that carries it registers an implementation
 * through ServiceLoader, and ApsController bids only when one matches the session's mediation.
 */
interface IApsMediationBinding {
    val mediation: MediationId

    /** The mediation network the bid is made for. */
    val apsNetwork: ApsNetwork
}
