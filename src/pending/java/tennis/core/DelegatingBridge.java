/*
 * Forwards every ValueRegistry call unchanged to the wrapped BackingRegistry, whose results are
 * returned as is; the RegistryHandler is only stored and is never consulted here.
 */
package tennis.core;

public final class DelegatingBridge implements ValueRegistry {
    public final RegistryHandler handler;
    public final BackingRegistry delegate;

    public DelegatingBridge(BackingRegistry delegate, RegistryHandler handler) {
        this.handler = handler;
        this.delegate = delegate;
    }

    @Override
    public final RegistryEntry resolve(String url, Function0 cb) {
        // getClass() forces a NullPointerException on a null url before anything is delegated;
        // lookup applies the same check to attr.
        url.getClass();
        return delegate.resolve(url, cb);
    }

    @Override
    public final boolean matches(Object handler) {
        return delegate.matches(handler);
    }

    @Override
    public final Object lookup(String attr) {
        attr.getClass();
        return delegate.lookup(attr);
    }

}
