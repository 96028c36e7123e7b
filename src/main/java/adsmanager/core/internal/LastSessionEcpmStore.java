/*
 * Declares storage of eCPM values for each ad type, kept apart for shown and cached ads, plus one
 * shown value not tied to a type; each load may return null.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LastSessionEcpmStore {

    public abstract void saveShown(@NotNull AdType adType, double ecpm);

    public abstract void saveShownAnyType(double ecpm);

    public abstract void saveCached(@NotNull AdType adType, double ecpm);

    public abstract @Nullable Double loadShown(@NotNull AdType adType);

    public abstract @Nullable Double loadShownAnyType();

    public abstract @Nullable Double loadCached(@NotNull AdType adType);
}
