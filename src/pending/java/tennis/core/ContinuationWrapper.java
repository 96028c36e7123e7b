/*
 * Holds the saved state of a call to owner. Resuming stores the result, sets the top bit of label
 * and calls owner again with this object.
 */
package tennis.core;

public final class ContinuationWrapper extends BaseContinuation {

    public final SuspendFunction owner;

    public ContinuationWrapper(SuspendFunction owner, BaseContinuation normal) {
        super(normal);
        this.owner = owner;
    }

    public SuspendFunction collector;

    public Object result;

    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.invoke(this);
    }
}
