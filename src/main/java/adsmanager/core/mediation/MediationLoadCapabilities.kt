package adsmanager.core.mediation

import adsmanager.core.internal.LoadBehavior

/**
 * Capability descriptor a mediation adapter declares about its own load contract.
 */
data class MediationLoadCapabilities(
    val loadBehavior: LoadBehavior = LoadBehavior.HYBRID,
    /**
     * True when this network's SDK handles load retries itself.
     */
    val managesInternalRetry: Boolean = false,
)
