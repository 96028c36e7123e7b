/*
 * Receives either an analysis string or a CreativeIncident for a block.
 */
package adsmanager.core.mediation;

import org.jetbrains.annotations.NotNull;

public interface CreativeObserver {
    void onAnalyzed(@NotNull String value);

    void onBlocked(@NotNull CreativeIncident incident);
}
