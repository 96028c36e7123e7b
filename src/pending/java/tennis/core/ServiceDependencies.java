/*
 * Fixed bundle of three cu8 providers, an executor and an iz7 listener. maxConcurrent is read from
 * settings.J() once, in the constructor, so later changes in settings do not affect it.
 */
package tennis.core;

import java.util.concurrent.ExecutorService;

public final class ServiceDependencies {
    public final cu8 primaryProvider;
    public final cu8 secondaryProvider;
    public final cu8 tertiaryProvider;
    public final ExecutorService executor;
    public final iz7 listener;
    public final int maxConcurrent;

    public ServiceDependencies(cu8 primaryProvider, cu8 secondaryProvider, cu8 tertiaryProvider, et7 settings, ExecutorService executor, iz7 listener) {
        this.primaryProvider = primaryProvider;
        this.secondaryProvider = secondaryProvider;
        this.tertiaryProvider = tertiaryProvider;
        this.executor = executor;
        this.listener = listener;
        this.maxConcurrent = settings.J();
    }
}
