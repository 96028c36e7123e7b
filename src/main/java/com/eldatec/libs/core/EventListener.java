package com.eldatec.libs.core;

import org.jetbrains.annotations.NotNull;

/**
 * Hears the events fired through the EventManager.
 */
public interface EventListener {
    /**
     * True when this listener handled the event; the listeners after it then don't get it.
     */
    boolean onEventReceived(@NotNull Object event);
}
