package com.eldatec.libs.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The libraries' in-process event bus: fire hands an event to the registered listeners, in the order they registered,
 * until one handles it.
 */
public final class EventManager {
    private static final EventManager INSTANCE = new EventManager();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private EventManager() {
    }

    @NotNull
    public static EventManager get() {
        return INSTANCE;
    }

    public void register(@NotNull EventListener listener) {
        listeners.add(listener);
    }

    /** Removes every registered listener of the given class. */
    public void unregister(@NotNull Class<? extends EventListener> listenerClass) {
        listeners.removeIf(listenerClass::isInstance);
    }

    public void fire(@NotNull Object event) {
        for (EventListener listener : listeners) {
            if (listener.onEventReceived(event)) {
                return;
            }
        }
    }
}
