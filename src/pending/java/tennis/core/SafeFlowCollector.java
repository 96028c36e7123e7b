/*
 * Wraps a ValueFlow. Collecting this wrapper collects the source through a DistinctCollector,
 * built with the wrapper, the downstream collector and a previous-value holder that starts as
 * FlowSymbols.NO_VALUE. A suspended source returns COROUTINE_SUSPENDED; otherwise the result is
 * Unit.
 */
package tennis.core;

public final class SafeFlowCollector implements ValueFlow {
    public final ValueFlow source;

    public SafeFlowCollector(ValueFlow source) {
        this.source = source;
    }

    @Override
    public final Object collect(ValueCollector collector, CoroutineContinuation continuation) {
        ObjectRef previous = new ObjectRef();
        previous.element = FlowSymbols.NO_VALUE;
        Object collect = this.source.collect(new DistinctCollector(this, previous, collector), continuation);
        if (collect == CoroutineState.COROUTINE_SUSPENDED) {
            return collect;
        }
        return UnitValue.INSTANCE;
    }
}
