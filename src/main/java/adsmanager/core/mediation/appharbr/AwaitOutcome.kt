package adsmanager.core.mediation.appharbr

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

/** Suspends until the bootstrap outcome completes and returns it. */
internal suspend fun Deferred<AppHarbrProcessInit.Outcome>.AwaitOutcome(): AppHarbrProcessInit.Outcome =
    coroutineScope { this@AwaitOutcome.await() }
