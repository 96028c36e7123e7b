/*
 * Holds the suspended state of ReliableExecutor.Companion.execute. Its public fields carry values
 * across suspension points, and each resumption hands this object back to execute.
 */
package adsmanager.core.internal;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;


// Continuation state of the suspending ReliableExecutor.Companion.execute call.
public final class ExecuteContinuation extends ContinuationImpl {
    public String key;

    public Function1 action;

    public Function2 collector;

    public Throwable failure;

    public int maxAttempts;

    public int attempt;

    public long initialDelayMs;

    public long maxDelayMs;

    public long delayMs;

    public long startedAtMs;

    public double backoffMultiplier;

    public Object result;

    public int state;

    public final ReliableExecutor.Companion companion;

    public ExecuteContinuation(ReliableExecutor.Companion companion, Continuation completion) {
        super(completion);
        this.companion = companion;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit while keeping the low bits is the Kotlin coroutine mark that the
        // next execute call is a resumption and not a fresh call.
        this.state = this.state | Integer.MIN_VALUE;
        // Only this continuation carries input here; the other arguments are null or zero.
        return companion.execute(null, 0, 0L, 0L, null, null, this);
    }
}
