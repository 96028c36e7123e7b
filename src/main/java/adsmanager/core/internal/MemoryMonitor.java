/*
 * Reads device and app memory figures from ActivityManager and Runtime, turns bytes into whole
 * megabytes, and checks them against thresholds from the current memory config. Until
 * onConfigurationChanged supplies a config, the stored one is built from false and zeros; each
 * later call replaces it wholesale. Static override flags, set through Companion and shared by
 * every instance, force the limit checks to true before the config is consulted. Each device query
 * asks ActivityManager afresh, and nothing is cached between calls.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.MemoryConfig;
import adsmanager.core.configuration.WildAdsConfig;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import org.jetbrains.annotations.NotNull;

import kotlin.Triple;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MemoryMonitor implements IMemoryMonitor {

    /**
     * Bytes in one megabyte, 1,048,576; the literal 1048576L used below is the same value.
     */
    private static final long BYTES_TO_MB = 1024 * 1024;

    /**
     * Ascending sizes in MB that roundUpToSoldRamSizeMB walks in order; above the last one it
     * rounds up to multiples of 8192.
     */
    private static final long[] SOLD_RAM_SIZES_MB = {512, 1024, 1536, 2048, 3072, 4096, 6144, 8192, 12288, 16384};

    @NotNull
    private Context context;

    @NotNull
    private MemoryConfig memoryConfig;

    @NotNull
    public static final MemoryMonitor.Companion Companion = new MemoryMonitor.Companion(null);

    public MemoryMonitor(@NotNull Context context) {
        this.context = context;
        this.memoryConfig = new MemoryConfig(false, 0, 0, 0, 0, 0);
    }

    /**
     * Builds a fresh MemoryInfo on every call; if the service lookup returns null it throws
     * NullPointerException instead of reporting figures.
     */
    private ActivityManager.MemoryInfo getMemoryInfo() {
        Object systemService = this.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (systemService == null) {
            throw new NullPointerException();
        } else {
            ActivityManager activityManager = (ActivityManager) systemService;
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }
    }

    @Override
    public long getDeviceFreeMemoryMB() {
        // Integer division drops the remainder, so 1,500,000 bytes free reports 1 MB.
        return getMemoryInfo().availMem / 1048576L;
    }

    @NotNull
    @Override
    public Triple<Long, Long, Long> getDeviceMemoryMB() {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
        // Order is free, used, total, each truncated on its own: 1.5 MB free of 3 MB total gives
        // 1, 1, 3, so free plus used can be less than total.
        return new Triple<>(memoryInfo.availMem / 1048576L, (memoryInfo.totalMem - memoryInfo.availMem) / 1048576L, memoryInfo.totalMem / 1048576L);
    }

    @Override
    public long getDeviceRoundedMemoryMB() {
        // The total is truncated to MB before rounding, so a reported 5734 MB becomes 6144.
        return roundUpToSoldRamSizeMB(getMemoryInfo().totalMem / BYTES_TO_MB);
    }

    /**
     * The memory size the device was sold with: the reported total, less what the kernel keeps,
     * rounded up to the next common size (5.6 GB reported gives 6144 MB).
     */
    public static long roundUpToSoldRamSizeMB(long totalMB) {
        // An exact match returns itself (4096 stays 4096), and 0 or a negative input returns 512.
        for (long size : SOLD_RAM_SIZES_MB) {
            if (totalMB <= size) {
                return size;
            }
        }
        // Past 16384 it rounds up to a multiple of 8192: 20000 gives (20000 + 8191) / 8192 = 3,
        // times 8192 = 24576.
        return (totalMB + 8191L) / 8192L * 8192L;
    }

    @NotNull
    @Override
    public AppHeapMemoryMB getAppHeapMemoryMB() {
        Runtime runtime = Runtime.getRuntime();
        // Java heap in use is the runtime total minus its free part; the second figure is the
        // heap's upper bound and the third the native heap allocated, all in whole MB.
        return new AppHeapMemoryMB((runtime.totalMemory() - runtime.freeMemory()) / BYTES_TO_MB,
                runtime.maxMemory() / BYTES_TO_MB, Debug.getNativeHeapAllocatedSize() / BYTES_TO_MB);
    }

    /**
     * Checks the config passed in, not the stored one, and compares the rounded size, so a device
     * reporting 3900 MB counts as 4096.
     */
    @Override
    public boolean isTotalMemoryBelowInitMinimum(@NotNull MemoryConfig config) {
        // A minimum of 0 (the default) never refuses.
        return config.getEnabled() && config.getMinimumTotalMemoryToInitSdk() > 0
                && getDeviceRoundedMemoryMB() < config.getMinimumTotalMemoryToInitSdk();
    }

    @Override
    public long getDeviceUsedMemoryMB() {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
        return (memoryInfo.totalMem - memoryInfo.availMem) / 1048576L;
    }

    @Override
    public int getMemoryLimitInitThreshold() {
        // Reads the stored config, so it reflects the last onConfigurationChanged.
        return this.memoryConfig.getMinimumMemoryToInitSdk();
    }

    @Override
    public int getMemoryLimitShowAdThreshold(@NotNull AdType adType) {
        // Each of the three ad types has its own show threshold; any other AdType value falls
        // through to the throw.
        switch (adType) {
            case BANNER -> {
                return this.memoryConfig.getMinimumMemoryToShowBanner();
            }
            case INTERSTITIAL -> {
                return this.memoryConfig.getMinimumMemoryToShowInterstitial();
            }
            case REWARDED -> {
                return this.memoryConfig.getMinimumMemoryToShowRewarded();
            }
        }

        throw new NoWhenBranchMatchedException();
    }

    @Override
    public double getUsedMemoryPercentage() {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
        // The share of total memory not available: 1 GB free of 4 GB gives 100 - 25 = 75.
        return 100.0D - (double) memoryInfo.availMem / (double) memoryInfo.totalMem * 100.0D;
    }

    @Override
    public boolean isMemoryLimitInitReached() {
        // The static override comes first, so setting it through Companion makes this true even
        // when the config disables memory checks.
        if (MemoryMonitor.shouldMemoryLimitOnInit) {
            return true;
        } else if (!this.memoryConfig.getEnabled()) {
            return false;
        } else {
            // Strict less-than: free memory equal to the threshold does not reach the limit.
            return this.getDeviceFreeMemoryMB() < (long) this.getMemoryLimitInitThreshold();
        }
    }

    @Override
    public boolean isMemoryLimitShowForAdTypeReached(@NotNull AdType adType) {
        if (MemoryMonitor.shouldMemoryLimitOnShowForAdType) {
            return true;
        } else if (!this.memoryConfig.getEnabled()) {
            return false;
        } else {
            // Same order as the init check, with the threshold chosen by ad type.
            return this.getDeviceFreeMemoryMB() < (long) this.getMemoryLimitShowAdThreshold(adType);
        }
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig config) {
        // Replaces the whole memory config; later checks use its enabled flag and thresholds.
        this.memoryConfig = config.getMemoryConfig();
    }

    /**
     * Static accessors for the three override flags, whose values every MemoryMonitor instance
     * shares.
     */
    public static final class Companion {

        public final boolean getShouldMemoryLimitOnInit() {
            return MemoryMonitor.shouldMemoryLimitOnInit;
        }

        public final void setShouldMemoryLimitOnInit(boolean value) {
            MemoryMonitor.shouldMemoryLimitOnInit = value;
        }

        public final boolean getShouldMemoryLimitOnShowForAdType() {
            return MemoryMonitor.shouldMemoryLimitOnShowForAdType;
        }

        public final void setShouldMemoryLimitOnShowForAdType(boolean value) {
            MemoryMonitor.shouldMemoryLimitOnShowForAdType = value;
        }

        public final boolean getShouldMemoryLimitOnCacheForAdType() {
            return MemoryMonitor.shouldMemoryLimitOnCacheForAdType;
        }

        public final void setShouldMemoryLimitOnCacheForAdType(boolean value) {
            MemoryMonitor.shouldMemoryLimitOnCacheForAdType = value;
        }

        private Companion() {}

        /**
         * Used by the static Companion field initializer; the marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static and false until set, so a change through Companion affects every instance.
     */
    private static boolean shouldMemoryLimitOnInit;
    private static boolean shouldMemoryLimitOnShowForAdType;
    private static boolean shouldMemoryLimitOnCacheForAdType;
}
