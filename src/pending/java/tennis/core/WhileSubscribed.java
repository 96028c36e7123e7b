/*
 * A start policy keyed only by an expiration time in milliseconds. Construction rejects negative
 * values. share wraps the source in a suspending buffered flow driven by a command bound to this
 * policy, then maps the result. Equality, hashing and text all depend on expirationMillis alone.
 */
package tennis.core;

public final class WhileSubscribed implements StartPolicy {
    public final long expirationMillis;

    public WhileSubscribed(long expirationMillis) {
        this.expirationMillis = expirationMillis;
        // Zero is allowed, and any negative value makes construction throw.
        if (expirationMillis < 0) {
            Checks.fail(StringConcat.concatLong(expirationMillis, "replayExpiration(", " ms) cannot be negative"));
            throw null;
        }
    }

    @Override
    public final ValueFlow share(SourceFlow source) {
        WhileSubscribedCommand command = new WhileSubscribedCommand(this, null);
        int bufferDefault = FlowConstants.BUFFER_DEFAULT;
        BufferedFlow flow = new BufferedFlow(command, source, EmptyContext.INSTANCE, -2, OverflowPolicy.SUSPEND);
        com.moloco.sdk.internal.publisher.l1 mapper = new com.moloco.sdk.internal.publisher.l1(2, null, 15);
        return FlowOps.wrap(new MappedFlow(flow, mapper));
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof WhileSubscribed)) {
            return false;
        }
        if (this.expirationMillis != ((WhileSubscribed) obj).expirationMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode(0) is 0, so the hash is just Long.hashCode(expirationMillis), consistent
        // with equals comparing only that field.
        return Long.hashCode(this.expirationMillis) + (Long.hashCode(0) * 31);
    }

    @Override
    public final String toString() {
        BuildableList parts = new BuildableList(2);
        long expiration = this.expirationMillis;
        // Long.MAX_VALUE leaves the expiration out of the text, while 5000 adds the part
        // "replayExpiration=5000".
        if (expiration < Long.MAX_VALUE) {
            parts.add("replayExpiration=" + expiration + "");
        }
        return StringConcat.appendAndClose(new StringBuilder("SharingStarted.WhileSubscribed("), Iterables.joinToString(ListBuilders.build(parts), null, null, null, null, 63), ')');
    }
}
