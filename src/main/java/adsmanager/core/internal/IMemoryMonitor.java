/*
 * Contract for a config-observing memory monitor: device totals in megabytes, app heap figures,
 * and threshold checks that gate SDK initialisation and, per ad type, showing ads.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.IConfigObserver;
import adsmanager.core.configuration.MemoryConfig;

import org.jetbrains.annotations.NotNull;

import kotlin.Triple;

/**
 * Internal interface for memory monitoring operations.
 */
public interface IMemoryMonitor extends IConfigObserver {

    long getDeviceRoundedMemoryMB();

    long getDeviceFreeMemoryMB();

    long getDeviceUsedMemoryMB();

    double getUsedMemoryPercentage();

    @NotNull
    AppHeapMemoryMB getAppHeapMemoryMB();

    /**
     * Takes the MemoryConfig as an argument, while the other init check, isMemoryLimitInitReached,
     * takes none.
     */
    boolean isTotalMemoryBelowInitMinimum(@NotNull MemoryConfig config);

    boolean isMemoryLimitInitReached();

    int getMemoryLimitInitThreshold();

    int getMemoryLimitShowAdThreshold(@NotNull AdType adType);

    boolean isMemoryLimitShowForAdTypeReached(@NotNull AdType adType);

    /** Free, used and total device memory in MB, from one reading. */
    @NotNull
    Triple<Long, Long, Long> getDeviceMemoryMB();
}
