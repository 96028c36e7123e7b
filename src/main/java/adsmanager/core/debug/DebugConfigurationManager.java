/*
 * Wraps an IConfigurationManager so debug tooling can make config fetches fail on demand. Cached
 * reads, initialization and the three setters all pass straight through to the wrapped instance
 * with the same arguments, and their results are returned unchanged.
 */
package adsmanager.core.debug;

import adsmanager.core.api.IWildAdsMetadata;
import adsmanager.core.configuration.IConfigurationManager;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Debug decorator over a real [IConfigurationManager].
 *
 * [fetchConfig] first lets [SdkDebugHooks] throw a forced config error; every other operation
 * delegates unchanged.
 */
public final class DebugConfigurationManager implements IConfigurationManager {

    @NotNull
    private final IConfigurationManager delegate;

    public DebugConfigurationManager(@NotNull IConfigurationManager delegate) {
        // getClass() throws NullPointerException on a null delegate, so a bad wrapper fails at
        // construction rather than on its first forwarded call.
        delegate.getClass();
        this.delegate = delegate;
    }

    @Override
    @Nullable
    public <T> Object fetchConfig(@NotNull Class<T> clazz, @NotNull Continuation<? super T> consumer) {
        // The hook runs before the delegate is touched. If it throws, the exception reaches the
        // caller and no real fetch starts.
        SdkDebugHooks.INSTANCE.maybeThrowForcedConfigError();
        return this.delegate.fetchConfig(clazz, consumer);
    }

    @Override
    @Nullable
    public <T> Object getCachedConfig(@NotNull Class<T> clazz, @NotNull Continuation<? super T> consumer) {
        // Not gated by the hook, so config that is already cached stays readable while fetches are
        // being forced to fail.
        return this.delegate.getCachedConfig(clazz, consumer);
    }

    @Override
    @Nullable
    public Object initialize(@NotNull String appId, @NotNull String appVersion, @NotNull String deviceId, @NotNull List<? extends Class<?>> adapterClasses, @NotNull Continuation<? super Unit> continuation) {
        return this.delegate.initialize(appId, appVersion, deviceId, adapterClasses, continuation);
    }

    @Override
    public void setConfigParams(@NotNull Map<String, String> params) {
        // The same getClass() null check guards each setter before it forwards.
        params.getClass();
        this.delegate.setConfigParams(params);
    }

    @Override
    public void setMetadata(@NotNull IWildAdsMetadata metadata) {
        metadata.getClass();
        this.delegate.setMetadata(metadata);
    }

    @Override
    public void updatePlayerId(@NotNull String playerId) {
        playerId.getClass();
        this.delegate.updatePlayerId(playerId);
    }
}
