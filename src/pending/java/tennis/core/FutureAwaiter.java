/*
 * Suspends a caller until every PendingResult in an array has completed, tracking how many are
 * still unfinished in a shared atomic counter that starts at the array length. awaitAll starts
 * each job and attaches one AwaitNode per job, all pointing at the same waiter. It then links
 * every node to a single NodeDisposer so the handlers can be removed together.
 */
package tennis.core;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class FutureAwaiter {
    public final PendingResult[] deferreds;
    private volatile int notCompletedCount$volatile;
    public static final AtomicIntegerFieldUpdater notCompletedUpdater = AtomicIntegerFieldUpdater.newUpdater(FutureAwaiter.class, "notCompletedCount$volatile");

    public FutureAwaiter(PendingResult[] deferreds) {
        this.deferreds = deferreds;
        this.notCompletedCount$volatile = deferreds.length;
    }

    public final Object awaitAll(ResumeHandle continuation) {
        // One waiter wraps the intercepted continuation and is shared by every node created in the
        // loop below.
        CancellableWaiter AwaitContinuation = new CancellableWaiter(1, ContinuationSupport.intercepted(continuation));
        AwaitContinuation.prepare();
        PendingResult[] deferreds = this.deferreds;
        int length = deferreds.length;
        int i2 = 0;
        AwaitNode[] nodes = new AwaitNode[length];
        for (int i3 = 0; i3 < length; i3++) {
            PendingResult deferred = deferreds[i3];
            ((JobBase) deferred).start();
            AwaitNode node = new AwaitNode(this, AwaitContinuation);
            node.handle = Jobs.attachHandler(deferred, true, node);
            nodes[i3] = node;
        }
        NodeDisposer disposer = new NodeDisposer(nodes);
        // The disposer is set on each node only after the loop above, because NodeDisposer needs
        // the complete node array.
        while (i2 < length) {
            AwaitNode node2 = nodes[i2];
            node2.getClass();
            AwaitNode.disposerUpdater.set(node2, disposer);
            i2++;
        }
        // Still waiting: dispose the handlers on cancellation; otherwise dispose them now.
        if (CancellableWaiter.stateUpdater.get(AwaitContinuation) instanceof IncompleteState) {
            AwaitContinuation.registerHandler(disposer);
        } else {
            disposer.disposeAll();
        }
        return AwaitContinuation.getResult();
    }
}
