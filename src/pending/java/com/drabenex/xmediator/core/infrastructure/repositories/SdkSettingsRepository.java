/*
 * Process-wide holder of SDK settings, exposed through InitContext. Every field is static, so the
 * single instance and any direct field writes share one state, and the getters return whatever
 * values are current when called. A static initializer sets defaults for the timeouts, retry
 * policies, segments, init settings, ad repository config and tracking state before first use.
 */
package com.drabenex.xmediator.core.infrastructure.repositories;

import com.drabenex.xmediator.core.api.entities.InitSettings;
import com.drabenex.xmediator.core.domain.adrepository.entities.AdRepositoryConfig;
import com.drabenex.xmediator.core.domain.cache.CacheManager;
import com.drabenex.xmediator.core.domain.core.BackoffPolicy;
import com.drabenex.xmediator.core.domain.initialization.InitContext;
import com.drabenex.xmediator.core.domain.initialization.SessionManager;
import com.drabenex.xmediator.core.domain.initialization.entities.Segment;
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams;
import com.drabenex.xmediator.core.domain.initialization.entities.Timeouts;
import com.drabenex.xmediator.core.domain.tracking.BatchConfiguration;
import com.drabenex.xmediator.core.domain.tracking.TrackingState;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SdkSettingsRepository implements InitContext {
    public static ArrayList cache;
    public static CacheManager cacheManager;
    public static AdRepositoryConfig adRepositoryData;
    public static String fallbackMediationId;
    public static InitSettings initSettings;
    public static BackoffPolicy.EnabledBackoff initRetryPolicy;
    public static BackoffPolicy.EnabledBackoff bidRetryPolicy;
    public static Timeouts timeouts;
    public static StatsParams cacheLifetime;
    public static TrackingState trackingState;
    public static SessionManager initResponse;
    /**
     * The singleton is created in the static block; all the state it exposes lives in static
     * fields.
     */
    public static final SdkSettingsRepository instance;
    public static List<Segment> segments;

    @Override
    public final InitSettings getSettings() {
        return initSettings;
    }

    @Override
    public final AdRepositoryConfig getAdConfig() {
        return adRepositoryData;
    }

    @Override
    public final String getAppId() {
        // The static field is read once into a local, so a write from another thread between the
        // null check and the read cannot cause a NullPointerException.
        SessionManager sessionManager = initResponse;
        String appId = sessionManager != null ? sessionManager.sessionId : null;
        // Falls back when there is no initResponse or its sessionId is null; for example, with
        // initResponse still unset, this returns the empty string assigned in the static block.
        return appId != null ? appId : fallbackMediationId;
    }

    public final List<Segment> getSegments() {
        return segments;
    }

    @Override
    public final Timeouts getState() {
        return timeouts;
    }

    static {
        // The tracking state is built first but assigned last, after the other defaults.
        TrackingState tracking = new TrackingState(null, new BatchConfiguration(CollectionsKt.emptyList(), 1, 5000L, false));

        instance = new SdkSettingsRepository();
        fallbackMediationId = "";
        timeouts = new Timeouts(5000L, 5000L, 10000L);
        cacheLifetime = new StatsParams(24, 168);
        segments = CollectionsKt.emptyList();
        initRetryPolicy = new BackoffPolicy.EnabledBackoff(5000, 2.0f, 120000);
        // The two retry policies differ only in their first argument: 2000 here versus 5000 for
        // the init policy.
        bidRetryPolicy = new BackoffPolicy.EnabledBackoff(2000, 2.0f, 120000);
        initSettings = new InitSettings(null, null, null, null, false, false, 63, null);
        adRepositoryData = new AdRepositoryConfig(CollectionsKt.emptyList(), null, null);
        trackingState = tracking;
    }
}
