package adsmanager.core.mediation.nefta

/** Where a unit stands in NeftaLoadCoordinator's scheduling. */
internal enum class NeftaUnitState {
    IDLE,
    LOADING,
    READY,
    RETRY_WAIT,
}
