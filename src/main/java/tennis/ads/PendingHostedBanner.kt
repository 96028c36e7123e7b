package tennis.ads

import adsmanager.core.api.AdError
import android.view.ViewGroup
import java.lang.ref.WeakReference

/** A hosted-banner request queued until the mediation is ready; the container is held weakly. */
data class PendingHostedBanner(val container: WeakReference<ViewGroup>, val reply: ((AdError) -> Unit)?)
