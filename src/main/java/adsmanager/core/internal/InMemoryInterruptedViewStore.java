/*
 * Keeps at most one pending interrupted view in a field, only for the life of this object; save
 * overwrites any earlier one and clear empties it.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InMemoryInterruptedViewStore implements InterruptedViewStore {

    @Nullable private InterruptedView pending;

    @Override
    public void save(@NotNull InterruptedView pending) {
        this.pending = pending;
    }

    @Override
    public @Nullable InterruptedView load() {
        // Null before the first save and after clear.
        return pending;
    }

    @Override
    public void clear() {
        pending = null;
    }
}
