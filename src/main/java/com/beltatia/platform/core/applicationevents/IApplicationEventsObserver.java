package com.beltatia.platform.core.applicationevents;

/**
 * Receives the application events that ApplicationEvents forwards; the game implements it on the Unity side.
 */
public interface IApplicationEventsObserver {
    void OnActivityCreated();

    void OnActivityResumed();

    void OnActivityStopped();

    void OnActivityDestroyed();

    void OnLowMemory(int level);
}
