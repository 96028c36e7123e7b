package tennis.core;

/**
 * A continuation that stores the resumed value and then re-enters the owner's execute with itself
 * as the argument.
 */
public final class SuspendResultCapture extends ContinuationBase {
    public boolean savedFlag;
    public int label;
    public Object result;
    public final SuspendOwner owner;

    public SuspendResultCapture(SuspendOwner owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stored before re-entry so that execute can read the result from this object.
        this.result = obj;
        // The sign bit tells the owner's state machine that this continuation is resuming.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(false, this);
    }
}
