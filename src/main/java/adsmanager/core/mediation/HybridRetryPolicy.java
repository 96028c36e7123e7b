package adsmanager.core.mediation;

import adsmanager.core.configuration.CacheConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Retry backoff for hybrid ad loads.
 *
 *   - [nextCooldownMs] returns the cooldown (ms) applied after a failed attempt, or 0 when the
 *     caller should retry at once.
 */
public final class HybridRetryPolicy {
    private final CacheConfig cacheConfig;

    public HybridRetryPolicy(@NotNull CacheConfig cacheConfig) {
        this.cacheConfig = cacheConfig;
    }

    /**
     * Cooldown before the next retry after [attempt] consecutive failures.
     *
     * During the immediate-retry window the delay is [CacheConfig.getHybridFixedRetryDelayMs] (0 →
     * instant); a negative fixed delay, or a network error when
     * [CacheConfig.getHybridNetworkErrorSkipsFixedDelay] is set, gives 0. Past the window we back off
     * exponentially (base << (n - window - 1), capped at [CacheConfig.getHybridRetryMaxDelayMs]).
     */
    public long nextCooldownMs(int attempt, boolean networkError) {
        int window = cacheConfig.getHybridImmediateRetryWindow();
        if (attempt <= window) {
            long fixed = cacheConfig.getHybridFixedRetryDelayMs();
            boolean skip = networkError && cacheConfig.getHybridNetworkErrorSkipsFixedDelay();
            // A negative fixed delay is treated as "retry at once" rather than returned as is.
            return (fixed < 0 || skip) ? 0L : fixed;
        }
        // The shift is capped at 30, so very late attempts stop doubling before the max-delay cap
        // applies. Example: window 2 and base 500: attempt 3 gives 500, attempt 4 gives 1000,
        // attempt 5 gives 2000, and so on up to getHybridRetryMaxDelayMs.
        int exp = Math.min(attempt - window - 1, 30);
        long delay = cacheConfig.getHybridRetryBaseDelayMs() << exp; // doubling, shift-safe (exp capped)
        delay = Math.min(delay, cacheConfig.getHybridRetryMaxDelayMs());
        return delay;
    }
}
