package adsmanager.core.mediation.appharbr

import adsmanager.core.mediation.CreativeIncident
import adsmanager.core.mediation.CreativeObserver

/** Hands both callbacks of [observer] to [onMain], so the bridge's reports reach it on the main thread. */
internal class MainThreadObserver(
    private val observer: CreativeObserver,
    private val onMain: (() -> Unit) -> Unit,
) : CreativeObserver {
    override fun onAnalyzed(value: String) = onMain { observer.onAnalyzed(value) }

    override fun onBlocked(incident: CreativeIncident) = onMain { observer.onBlocked(incident) }
}
