/*
 * Keeps eCPM samples per AdType in a process-local map.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import kotlin.collections.CollectionsKt;


/** In-memory [EcpmUserFloorStore] (samples live only for the process). */
public final class InMemoryEcpmUserFloorStore implements EcpmUserFloorStore {
    @NotNull private final Map<AdType, List<Double>> map = (Map)(new LinkedHashMap());

    @Override
    @NotNull
    public List<Double> load(@NotNull AdType forAdType) {
        List samples = (List)this.map.get(forAdType);
        // An ad type never saved loads as the shared EmptyList instead of null.
        return samples == null ? CollectionsKt.emptyList() : samples;
    }

    @Override
    public void save(@NotNull AdType forAdType, @NotNull List<Double> ecpms) {
        // Stores the given list itself, replacing the previous one; later changes to that list
        // show up in load.
        this.map.put(forAdType, ecpms);
    }
}
