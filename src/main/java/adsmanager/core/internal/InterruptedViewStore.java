/*
 * Declares storage for one pending interrupted view: save it, read it back as a possibly null
 * value, or clear it.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InterruptedViewStore {

    public abstract void save(@NotNull InterruptedView pending);

    public abstract @Nullable InterruptedView load();

    public abstract void clear();
}
