/*
 * Mutable record for one tracked item: a fixed tag, token and listener, a loading state, a
 * finished state that starts true, a vector store, and start and end times.
 */
package tennis.core;

public final class StateEntry {

    public final Object tag;

    public final long token;

    public final FunctionObject listener;

    public final StateHolder loading;

    public VectorValue store;

    public long startTime;

    public long endTime;

    public final StateHolder finished;

    public StateEntry(Object initialLoading, TimingSpec scope, VectorValue initialStore, long startTime, Object tag, long token, NoArgFunction listener) {
        // getClass forces a NullPointerException for a null scope or a null store; scope is
        // checked but not kept.
        scope.getClass();
        initialStore.getClass();
        this.tag = tag;
        this.token = token;
        this.listener = (FunctionObject) listener;
        this.loading = StateFactory.create(initialLoading);
        this.store = VectorOps.copy(initialStore);
        this.startTime = startTime;
        this.endTime = Long.MIN_VALUE;
        this.finished = StateFactory.create(Boolean.TRUE);
    }
}
