/*
 * launchSetup hands runScoped a block built from the scope, a slot collector and a key listener
 * that share the enabled flag. launchSlot stamps each key with the next number of an owner-wide
 * atomic sequence, stores it in source and sends the key. When enabled, it also posts an event
 * carrying the key, its hash and that number.
 */
package tennis.ads

import java.util.concurrent.atomic.AtomicInteger

suspend fun launchSetup(
    receiver: LaunchScope,
    enabled: Boolean,
    source: SourceState,
    slot: StateSlot,
    owner: StateSlot,
    key: StateSlot,
) {
    ScopeRunner.runScoped(receiver, com.moloco.sdk.internal.error.crash.data.network.b(
            ScopeHolder(receiver),
            SlotCollector(
                enabled,
                source,
                slot,
                owner,
                null,
            ),
            KeyListener(
                0,
                key,
                enabled,
            ),
            null,
            22,
        ),
    )
}

suspend fun launchSlot(
    receiver: ValueSink,
    source: IntHolder,
    owner: ChannelOwner,
    key: Any?,
    enabled: Boolean,
) {
    val ownerArg: ChannelOwner = owner
    val sourceArg: IntHolder = source
    val counters: CounterSet = ownerArg.counters()
    val sequence = counters.sequence
    // incrementAndGet gives each caller a distinct, increasing number even under concurrency. The
    // cast throws if the counter is not an AtomicInteger.
    val prev: Int = (sequence.counter as AtomicInteger).incrementAndGet()
    sourceArg.value = prev
    receiver.send(key)
    if (enabled) {
        val events: EventLog = ownerArg.events
        var str: Int = 0
        // A null key is posted with hash 0.
        if (key != null) { str = key.hashCode() }
        // The id is read back from source after send, which may suspend, so any value written
        // there meanwhile is the one posted.
        val sequenceId: Int = sourceArg.value
        events.post(
            KeyEvent(
                key,
                str,
                sequenceId,
            ),
        )
    }
}
