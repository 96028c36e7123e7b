/*
 * Implementations report a MediationId and build an adapter from the supplied
 * MediationAdapterDeps.
 */
package adsmanager.core.mediation;

import adsmanager.core.configuration.MediationId;

import org.jetbrains.annotations.NotNull;

public interface IWildMediationAdapterFactory {
    @NotNull MediationId getId();
    @NotNull IWildMediationAdapter create(@NotNull MediationAdapterDeps deps);
}
