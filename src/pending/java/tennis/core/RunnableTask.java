/*
 * Runs one of three jobs against target, chosen by taskId. Job 0 reads the stored preference
 * bundle and submits a ServiceTask that carries reference, so that task can fill it later. Any
 * other id queries a configuration flag for the app, stores the answer in reference and wakes one
 * thread waiting on it.
 */
package tennis.core;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

public final class RunnableTask implements Runnable {

    public final int taskId;
    public final Target target;
    public final AtomicReference reference;

    public RunnableTask(Target target, AtomicReference reference, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.reference = reference;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                BaseComponent component = target;
                UiContext context = ((AppHost) component.host).context;
                AppHost.check(context);
                Bundle bundle = context.bundlePreference.read();
                MeasurementService service = ((AppHost) component.host).getService();
                AtomicReference ref = reference;
                // The thread and initialization checks run before buildRequest, so a request is
                // never built on a service that is not ready.
                service.ensureOnThread();
                service.ensureInitialized();
                ServiceRequest request = service.buildRequest(false);
                service.submit(new ServiceTask(service, ref, request, bundle, 17, false));
                break;
            case 1:
                // Holding reference's monitor is required for notify, which would otherwise throw
                // IllegalMonitorStateException.
                synchronized (reference) {
                    try {
                        AppHost host = (AppHost) target.host;
                        reference.set(host.config.queryFlag(host.getAppInfo().getAppId(), FlagDefinitions.FLAG_PRIMARY));
                    } finally {
                        // Notifying in finally wakes the waiter even if the query throws; the
                        // reference then keeps its earlier value.
                        reference.notify();
                    }
                }
                break;
            // Every taskId other than 0 and 1, including negative ones, queries the secondary
            // flag's value.
            default:
                synchronized (reference) {
                    try {
                        AppHost host = (AppHost) target.host;
                        reference.set(host.config.queryFlagValue(host.getAppInfo().getAppId(), FlagDefinitions.FLAG_SECONDARY));
                    } finally {
                        reference.notify();
                    }
                }
                break;
        }
    }
}
