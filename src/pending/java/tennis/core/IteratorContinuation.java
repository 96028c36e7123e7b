/*
 * Holds the saved state of FlowCollectorKt.collectIterator. Resuming stores the result, sets the
 * top bit of label and re-enters that function with this object.
 */
package tennis.core;

import java.util.Iterator;

public final class IteratorContinuation extends BaseContinuation {

    public IteratorContinuation(Continuation continuation) {
        super(continuation);
    }

    public Iterator iterator;

    public Collector collector;

    public Object result;

    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return FlowCollectorKt.collectIterator(null, null, this);
    }
}
