package tennis.core;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

public interface ComponentContainer {
    Deferred getDeferredFor(ServiceKey key);

    Provider getProviderFor(ServiceKey key);

    Provider getSetProvider(ServiceKey key);

    default Set getSetOf(ServiceKey key) {
        // Assumes getSetProvider returns a provider for every key. A null provider would throw
        // here.
        return (Set) getSetProvider(key).get();
    }

    default Object getService(Class cls) {
        return getOrNull(ServiceKey.of(cls));
    }

    default Provider getProvider(Class cls) {
        return getProviderFor(ServiceKey.of(cls));
    }

    default Object getOrNull(ServiceKey key) {
        Provider providerFor = getProviderFor(key);
        // Returns null when no provider is registered for the key, instead of throwing.
        return providerFor == null ? null : providerFor.get();
    }
}
