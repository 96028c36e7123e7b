package com.drabenex.xmediator.core.domain.adrepository.utils;

import com.drabenex.xmediator.core.api.entities.ShowError;
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError;

// The same "cache empty" failure, once as the domain-layer adapter error and once as the public API error.
public final class CacheEmptyErrors {
    /**
     * Both errors use code 100300 and message CACHE_EMPTY, so change them together to keep both
     * layers reporting the same failure.
     */
    public static final AdapterShowError.ShowFailed adapterCacheEmptyError = new AdapterShowError.ShowFailed(100300, "CACHE_EMPTY");

    public static final ShowError.ShowFailed cacheEmptyError = new ShowError.ShowFailed(100300, "CACHE_EMPTY");
}
