/*
 * Looks up components by Qualified key through three abstract lookups, with default methods that
 * derive set, class-based and null-tolerant access from them.
 */
package tennis.core;

import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

public interface ComponentContainer {
    Deferred getDeferredFor(Qualified key);

    Provider getProviderFor(Qualified key);

    Provider getSetProvider(Qualified key);

    default Set getSetOf(Qualified key) {
        return (Set) getSetProvider(key).get();
    }

    default Object getService(Class cls) {
        return getOrNull(Qualified.unqualified(cls));
    }

    default Provider getProvider(Class cls) {
        return getProviderFor(Qualified.unqualified(cls));
    }

    default Object getOrNull(Qualified key) {
        Provider providerFor = getProviderFor(key);
        // A missing provider yields null instead of an exception, and getService relies on this,
        // so an unregistered class gives null.
        return providerFor == null ? null : providerFor.get();
    }
}
