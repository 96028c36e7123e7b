/*
 * A set of small suspend bodies, each forwarding its receiver and argument to a single call:
 * collecting flows, animating, emitting values, loading ads and detaching a composition. Two of
 * them carry real logic. bannerLoadLoop reloads a banner every 30 seconds for as long as its scope
 * stays active. fullScreenCacheAll loads every full-screen ad at once through fullScreenLoad and
 * waits for all of them. It then clears the controller's isCaching flag and either schedules a
 * backoff retry or resets the retry state.
 */
package tennis.ads

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.internal.LoadBehavior
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.LoadOutcome
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.wildMediation.WildBannerAd

import android.view.View

import com.garvozo.games.sports.free.tennis.clash.R

import kotlin.coroutines.coroutineContext

suspend fun flowCollect(receiver: ValueCollector, flow: EventFlow) {
    val holder: ValueRef = ValueRef()
    // A new ValueRef is made on every call, so separate collections never share the relay's
    // holder.
    flow.collect(RelayCollector(4, holder, receiver))
}

suspend fun floatCollect(
    receiver: AnimationHolder,
    argument: MotionSpec,
) {
    // The cast throws ClassCastException if the holder's animation is not a FloatAnimation.
    val animation: FloatAnimation = receiver.animation as FloatAnimation
    FloatAnimation.animateTo(animation, 0f, argument)
}

suspend fun deferredCollect(receiver: ServiceHolder, argument: ServiceRequest): Any? {
    return receiver.service.call(argument)
}

suspend fun repeatedLaunch(receiver: TaskScope, argument: FrameTarget) {
    // Waits for one frame after another, reading the scale again each time
    while (true) {
        // The scale is read from the receiver scope's context, but the frame clock comes from the
        // calling coroutine's own context.
        val r: Float = MotionScale.scaleOf(receiver.coroutineContext)
        FrameClocks.clockOf(coroutineContext).awaitFrame(ScaledFrameCallback(argument, r))
    }
}

suspend fun emitValue(
    receiver: Any?,
    argument: ValueCollector,
) {
    argument.emit(receiver)
}

suspend fun bannerLoadLoop(receiver: TaskScope, argument: WildBannerAd) {
    // Activity is checked both before and after the 30 000 ms delay, so a scope stopped during the
    // wait triggers no extra load. The first load only happens after a full delay.
    while (ScopeStatus.isActive(receiver)) {
        Timing.delay(30_000L)
        if (ScopeStatus.isActive(receiver)) {
            argument.load()
        }
    }
}

suspend fun fullScreenLoad(
    receiver: IWildFullScreenAd,
    argument: WildFullScreenAdCacheController,
): LoadOutcome? {
    // Ads that cannot load or are already ready give null, which the caller counts as neither a
    // failure nor a flag.
    if (receiver.canLoad && !receiver.isReady()) {
        return argument.loadAdWithAnalytics(receiver, LoadBehavior.FAN_OUT)
    }
    return null
}

suspend fun fullScreenCacheAll(
    receiver: TaskScope,
    argument: WildFullScreenAdCacheController,
) {
    val outcomes: List<LoadOutcome?> =
        try {
            // Each ad is loaded in its own child of the receiving scope
            val pending = argument.ads.map { ad: IWildFullScreenAd ->
                TaskLaunchers.startAsync(receiver, null, { fullScreenLoad(ad, argument) }, 3)
            }
            TaskAwaits.awaitEach(pending)
        } catch (e: Throwable) {
            // Resetting the flag before rethrowing keeps it from staying set when a load throws or
            // the scope is cancelled.
            argument.isCaching.set(false)
            throw e
        }
    argument.isCaching.set(false)
    var hasFailure: Boolean = false
    var connectionError: Boolean = false
    var hasBidFloor: Boolean = false
    // For example, outcomes [failure with bid floor, null] give hasFailure and hasBidFloor true
    // and connectionError false, so backoff starts with true. Any connection error anywhere turns
    // that argument to false.
    for (outcome: LoadOutcome? in outcomes) {
        outcome?.let { lo: LoadOutcome ->
            if (lo.hasFailure) {
                hasFailure = true
            }
            if (lo.isConnectionError()) {
                connectionError = true
            }
            if (lo.hasBidFloor) {
                hasBidFloor = true
            }
        }
    }
    // If the scope was cancelled while the loads ran, neither a retry nor a reset happens.
    if (ScopeStatus.isActive(receiver)) {
        if (hasFailure) {
            argument.startCacheWithBackoff(
                !connectionError && hasBidFloor,
            )
        } else {
            // No failures, either because loads succeeded or because ads were skipped, so the
            // retry chain starts over.
            argument.retryCount = 0
            argument.chainStartedAtMs.set(null)
        }
    }
}

suspend fun requestUnitFor(
    receiver: WildFullScreenAdCacheController,
    argument: WildAdInfo,
) {
    receiver.coordinator.requestUnit(
        argument.adUnitId,
        LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK,
    )
}

suspend fun initializeMediation(
    receiver: WildlifeAdsManager,
    argument: MediationCallback,
) {
    receiver.initializeMediationSuspend(argument)
}

suspend fun detachComposition(
    receiver: ViewRecomposer,
    argument: View,
) {
    try {
        ContextSwitch.runIn(
            receiver.effectContext,
            com.moloco.sdk.internal.publisher.l1(2, null, 13),
        )
    } finally {
        // The finally block runs even on cancellation. The tag is cleared only while it still
        // points at this receiver, so a context set by another recomposer is kept.
        if (ViewTags.compositionContextOf(argument) == receiver) {
            argument.setTag(R.id.androidx_compose_ui_view_composition_context, null)
        }
    }
}

suspend fun collectAdapter(
    receiver: StateSource,
    argument: StateListener,
) {
    receiver.collect(
        ForwardingSink(
            argument,
            4,
        ),
    )
}

suspend fun stringEntry(
    receiver: EntryStore,
    argument: String,
) {
    EntryStore.record(receiver, argument)
}
