/*
 * Reports whether a mediation network is present in the build by checking a fixed set of in-core
 * arms first, then the adapter factories found through ServiceLoader. The factory scan runs once,
 * lazily, on the first read of installedFactories, and callers may pass their own list instead.
 */
package adsmanager.core.mediation

import adsmanager.core.configuration.MediationId
import java.util.ServiceLoader

/**
 * Checks whether a mediation network is compiled into this build, based on the
 * adapter factories installed on the classpath.
 */
object MediationAvailability {

    /**
     * Installed adapter factories, loaded once via `ServiceLoader` and cached.
     */
    val installedFactories: List<IWildMediationAdapterFactory> by lazy { loadInstalledFactories() }

    // Always-present in-core arms; they are not found by the factory scan, so list them here.
    private val inHouse = setOf(
        MediationId.HEADLESS,
        MediationId.TEST_MEDIATION,
        MediationId.NONE,
    )

    /**
     * Uses the interface's own class loader, and toList instantiates every registered provider at
     * once, so a provider that fails to load throws during this first scan.
     */
    private fun loadInstalledFactories(): List<IWildMediationAdapterFactory> =
        ServiceLoader.load(
            IWildMediationAdapterFactory::class.java,
            IWildMediationAdapterFactory::class.java.classLoader,
        ).toList()

    /**
     * Is [id] compiled into this build? `true` for the in-core arms;
     * else `true` iff a factory in [list] has that id.
     */
    fun isIncludedInBuild(
        id: MediationId,
        list: List<IWildMediationAdapterFactory> = installedFactories,
    ): Boolean =
        id in inHouse || list.any { it.id == id }
}
