/*
 * Holds the last shown and last cached eCPM for each ad type in two maps, plus one last shown
 * value for any type, only in memory for the life of this object. Each save replaces the previous
 * value for its key, and each load returns null when nothing was saved for it.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InMemoryLastSessionEcpmStore implements LastSessionEcpmStore {

    @NotNull private final Map<AdType, Double> shown = new LinkedHashMap<>();

    @NotNull private final Map<AdType, Double> cached = new LinkedHashMap<>();

    /**
     * Null until saveShownAnyType is first called.
     */
    @Nullable private Double shownAnyType;

    @Override
    public void saveShown(@NotNull AdType adType, double ecpm) {
        shown.put(adType, ecpm);
    }

    @Override
    public void saveShownAnyType(double ecpm) {
        shownAnyType = ecpm;
    }

    @Override
    public void saveCached(@NotNull AdType adType, double ecpm) {
        cached.put(adType, ecpm);
    }

    @Override
    public @Nullable Double loadShown(@NotNull AdType adType) {
        return shown.get(adType);
    }

    @Override
    public @Nullable Double loadShownAnyType() {
        return shownAnyType;
    }

    @Override
    public @Nullable Double loadCached(@NotNull AdType adType) {
        return cached.get(adType);
    }
}
