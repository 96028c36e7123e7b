/*
 * Decides whether Nefta may run, starts it, keeps its consent current and reports how
 * initialization went. start checks the enabled flag, MAX mediation, a non-blank app id and an SDK
 * from sdkProvider; each failed check is logged and reported through fail. It then records the
 * start time, publishes sdk and config, and calls initialize with a bound reference to onResult,
 * which reports success with elapsed time or a failure reason. onConfigurationChanged and
 * onConsentChanged push the supplied consent combined with doNotSell, and plan() exposes the SDK
 * and timings only in optimized mode. Shared fields are volatile and read once into locals before
 * use.
 */
package adsmanager.core.mediation.nefta;

import adsmanager.core.analytics.IAnalyticsReporter;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.configuration.NeftaConfig;
import adsmanager.core.configuration.NeftaOptimizationType;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.internal.Clock;
import adsmanager.core.internal.SystemClock;
import adsmanager.core.internal.utils.ConsentManager;
import adsmanager.core.utils.WildLogger;

import android.content.Context;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Starts the Nefta SDK when the configuration asks for it, keeps its consent
 * current and reports how initialization went.
 */
public final class NeftaController {

    /**
     * Supplies the bundled SDK, or null when the nefta-max-adapter module is not
     * bundled.
     */
    @NotNull
    private final Function0<?> sdkProvider;

    /**
     * Source of nowMs for the start time and the elapsed durations sent to analytics.
     */
    @NotNull
    private final Clock clock;
    @NotNull
    private final Context context;
    @NotNull
    private final IAnalyticsReporter analytics;
    /**
     * Invoked on every hasConsent call; its result is cast to Boolean and unboxed, so it must
     * return a non-null Boolean.
     */
    @NotNull
    private final Function0<?> consent;
    /**
     * True only when the last privacy config seen had doNotSell equal to Boolean.TRUE; null or
     * false leave the decision to the supplier. Written by start and onConfigurationChanged.
     */
    private volatile boolean currentDoNotSell;
    /**
     * Set just before initialize and cleared if that call throws; while null, consent updates are
     * skipped and plan() returns null.
     */
    @Nullable
    private volatile INeftaSdk sdk;
    /**
     * Clock time of the initialize attempt; while it is null, reportFailure sends a null duration.
     */
    @Nullable
    private volatile Long startedAtMs;

    /**
     * `null` until `start()` begins initialization. Cleared again if initialization
     * throws.
     */
    @Nullable
    private volatile NeftaConfig config;

    /**
     * Fills in the parameters whose bit is set in {@code defaultsMask}: the installed
     * SDK lookup, the consent manager's decision and the system clock.
     */
    public NeftaController(
        final Context context,
        final IAnalyticsReporter analytics,
        final Function0<?> sdkProvider,
        final Function0<?> consent,
        final Clock clock,
        final int defaultsMask,
        final DefaultConstructorMarker marker
    ) {
        // Only bits 4, 8 and 0x10 are tested, so context and analytics are always taken as passed.
        // Example: mask 0x1C replaces provider, consent and clock; mask 0x08 keeps the given
        // provider and clock and substitutes only the default consent source.
        this(
            context,
            analytics,
            (defaultsMask & 4) != 0
                ? new InstalledSdkReference(0, Companion, Companion.class, "installedSdk",
                    "installedSdk()Ladsmanager/core/mediation/nefta/INeftaSdk;", 0)
                : sdkProvider,
            (defaultsMask & 8) != 0 ? (Function0<Boolean>) NeftaController::userConsentGranted : consent,
            (defaultsMask & 0x10) != 0 ? SystemClock.INSTANCE : clock
        );
    }

    /** With the installed SDK, the consent manager's decision and the system clock. */
    public NeftaController(@NotNull final Context context, @NotNull final IAnalyticsReporter analytics) {
        this(context, analytics, null, null, null, 0x1C, null);
    }

    /**
     * Only stores collaborators; nothing touches the SDK until start runs.
     */
    public NeftaController(
        @NotNull final Context context,
        @NotNull final IAnalyticsReporter analytics,
        @NotNull final Function0<?> sdkProvider,
        @NotNull final Function0<?> consent,
        @NotNull final Clock clock
    ) {
        this.context = context;
        this.analytics = analytics;
        this.sdkProvider = sdkProvider;
        this.consent = consent;
        this.clock = clock;
    }

    /** Default consent source: the consent manager's current decision. */
    public static boolean userConsentGranted() {
        return ConsentManager.INSTANCE.getUserConsent();
    }

    /**
     * Used for checks that fail before initialize: logs the reason's value as error_code, then
     * reports it. No SDK is known yet, so callers pass a null version.
     */
    private void fail(
        @NotNull final NeftaInitFailure reason,
        @NotNull final String detail,
        @Nullable final String sdkVersion
    ) {
        WildLogger.INSTANCE.log(
            "[Mediation] Nefta not started error_code=" + reason.getValue(),
            LogLevel.WARNING
        );

        reportFailure(reason, detail, sdkVersion);
    }

    /** The supplied consent, withheld when the configuration sets doNotSell. */
    private boolean hasConsent() {
        // Short-circuits: a false supplier gives false without reading doNotSell; a true supplier
        // with doNotSell set also gives false.
        return (Boolean) consent.invoke() && !currentDoNotSell;
    }

    /**
     * Callback handed to initialize. Handles Ready and Failed; any other subtype ends in
     * Unreachable.fail(). The version is read from the current sdk field and becomes an empty
     * string when sdk is null.
     */
    public void onResult(@NotNull final NeftaInitResult result) {
        final INeftaSdk installedSdk = sdk;
        final String sdkVersion = installedSdk != null ? installedSdk.getSdkVersion()
            : null;
        final String safeSdkVersion = sdkVersion != null ? sdkVersion : "";

        if (result instanceof NeftaInitResult.Ready) {
            // Each timing re-reads the volatile sdk, so if it has been cleared the log shows null
            // for that value instead of throwing.
            final INeftaSdk cooldownSdk = sdk;
            final Long globalTrackCooldownMs =
                cooldownSdk != null ? Long.valueOf(cooldownSdk.getGlobalTrackCooldownMs()) : null;
            final INeftaSdk backfillSdk = sdk;
            final Long backfillTrackDelayMs =
                backfillSdk != null ? Long.valueOf(backfillSdk.getBackfillTrackDelayMs()) : null;
            final INeftaSdk interstitialSdk = sdk;
            final Long interstitialTimeoutMs = interstitialSdk != null
                ? Long.valueOf(interstitialSdk.firstResponseTimeoutMs(AdType.INTERSTITIAL)) : null;
            final INeftaSdk rewardedSdk = sdk;
            final Long rewardedTimeoutMs = rewardedSdk != null
                ? Long.valueOf(rewardedSdk.firstResponseTimeoutMs(AdType.REWARDED)) : null;

            WildLogger.INSTANCE.log(
                "[Mediation] Nefta ready gtc_ms=" + globalTrackCooldownMs + " backfill_delay_ms=" + backfillTrackDelayMs + " first_response_timeout_interstitial_ms=" + interstitialTimeoutMs + " first_response_timeout_rewarded_ms=" + rewardedTimeoutMs,
                LogLevel.INFO
            );

            final Long startedAt = startedAtMs;

            // If startedAtMs is null the duration is now minus now, i.e. 0. Example: started at
            // 1000 and ready at 1350 gives 350.
            analytics.neftaInitializationSuccess(
                safeSdkVersion,
                ((NeftaInitResult.Ready) result).getNuid(),
                clock.nowMs() - (startedAt != null ? startedAt : clock.nowMs())
            );

            return;
        }

        // Reported without the warning log that fail writes, and sdk and config stay set, so
        // plan() can still return a plan.
        if (result instanceof NeftaInitResult.Failed) {
            final NeftaInitResult.Failed failed = (NeftaInitResult.Failed) result;

            reportFailure(failed.getReason(), failed.getDetail(), safeSdkVersion);

            return;
        }

        throw new NoWhenBranchMatchedException();
    }

    /**
     * Unlike the success path, a missing start time yields a null duration here rather than 0.
     */
    private void reportFailure(
        @NotNull final NeftaInitFailure reason,
        final String detail,
        @Nullable final String sdkVersion
    ) {
        final Long startedAt = startedAtMs;

        analytics.neftaInitializationFail(
            reason.getValue(),
            detail,
            sdkVersion,
            startedAt != null ? clock.nowMs() - startedAt : null
        );
    }

    /** Refreshes doNotSell from the new configuration and forwards the resulting consent. */
    public void onConfigurationChanged(@NotNull final WildAdsConfig activeConfig) {
        // Same rule as in start: only an explicit TRUE counts, and null is treated as not set.
        currentDoNotSell =
            Intrinsics.areEqual(activeConfig.getPrivacyConfig().getDoNotSell(), Boolean.TRUE);

        // Forwarding at once lets a doNotSell switch reach a running SDK without a restart; it
        // does nothing if no SDK is running.
        onConsentChanged();
    }

    /** Forwards the current consent to the running Nefta SDK, if there is one. */
    public void onConsentChanged() {
        // Read once so the null check and the call use the same instance even if start clears the
        // field concurrently.
        final INeftaSdk installedSdk = sdk;
        if (installedSdk == null) {
            return;
        }

        // SDK errors are logged and swallowed, so a consent change never throws to its caller.
        try {
            installedSdk.setUserConsent(hasConsent());
        } catch (final Throwable error) {
            WildLogger.INSTANCE.log(
                "[Mediation] Nefta consent update threw",
                LogLevel.ERROR,
                error
            );
        }
    }

    /**
     * The plan an ad request runs with, or null unless the SDK is running in
     * optimized mode.
     */
    @Nullable
    public NeftaPlan plan() {
        // Requires config and sdk both set, which holds from just before initialize is called
        // until it throws; a plan is therefore available before Ready arrives.
        final NeftaConfig activeConfig = config;
        if (activeConfig == null) {
            return null;
        }

        final INeftaSdk installed = sdk;
        if (installed == null) {
            return null;
        }

        if (activeConfig.getOptimizationType() != NeftaOptimizationType.OPTIMIZED) {
            return null;
        }

        // Timings come from NeftaConfig, not from the SDK's own retryDelayMs(adUnitId) or timeout
        // methods.
        return new NeftaPlan(
            installed,
            activeConfig.getInsightTimeoutMs(),
            activeConfig.getTrackReleaseTimeoutMs(),
            activeConfig.getRetryDelayMs()
        );
    }

    /**
     * Starts the SDK when the configuration enables Nefta. Every reason it cannot
     * start is logged and reported.
     */
    public void start(@NotNull final WildAdsConfig activeConfig) {
        // A missing or disabled config returns silently; every later early exit is logged and
        // reported.
        final NeftaConfig neftaConfig = activeConfig.getNeftaConfig();
        if (neftaConfig == null || !neftaConfig.getEnabled()) {
            return;
        }

        // Checks run in order: mediation, app id, then SDK module, so the first failing one is the
        // only reason reported.
        if (activeConfig.getMediation() != MediationId.MAX) {
            fail(
                NeftaInitFailure.MEDIATION_NOT_SUPPORTED,
                "mediation=" + activeConfig.getMediation(),
                null
            );

            return;
        }

        if (StringsKt.isBlank(neftaConfig.getAppId())) {
            fail(
                NeftaInitFailure.NO_APP_ID,
                "neftaConfig.enabled is on but neftaConfig.appId is empty",
                null
            );

            return;
        }

        // The provider runs only after the configuration checks pass, so with the default provider
        // the ServiceLoader lookup is skipped when Nefta cannot run anyway.
        final INeftaSdk installed = (INeftaSdk) sdkProvider.invoke();
        if (installed == null) {
            fail(
                NeftaInitFailure.MODULE_MISSING,
                "the nefta-max-adapter module is not bundled",
                null
            );

            return;
        }

        // Refreshed here so the consent given to initialize reflects this config rather than an
        // earlier one.
        currentDoNotSell =
            Intrinsics.areEqual(activeConfig.getPrivacyConfig().getDoNotSell(), Boolean.TRUE);

        final boolean hasConsent = hasConsent();

        analytics.neftaInitializationStart(
            installed.getSdkVersion(),
            neftaConfig.getOptimizationType(),
            hasConsent
        );

        // The start time, sdk and config are set before initialize, so a callback delivered during
        // initialize already sees them.
        startedAtMs = clock.nowMs();

        sdk = installed;
        config = neftaConfig;

        try {
            installed.initialize(
                context,
                neftaConfig.getAppId(),
                neftaConfig.getOptimizationType(),
                hasConsent,
                result -> {
                    onResult(result);
                    return Unit.INSTANCE;
                }
            );
        } catch (final Throwable error) {
            // Clearing both makes plan() return null and onConsentChanged skip the SDK;
            // startedAtMs is kept, so the failure report still carries a duration.
            sdk = null;
            config = null;

            WildLogger.INSTANCE.log(
                "[Mediation] Nefta initialization threw",
                LogLevel.ERROR,
                error
            );

            reportFailure(
                NeftaInitFailure.SDK_THREW,
                error.getClass().getSimpleName(),
                installed.getSdkVersion()
            );
        }
    }

    @NotNull
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /**
         * Returns the first {@link INeftaSdk} registered through {@code ServiceLoader},
         * or null when none is registered or loading it fails.
         */
        @Nullable
        public final INeftaSdk installedSdk() {
            // Loads with the interface's own class loader; any Throwable, including a
            // ServiceConfigurationError during iteration, is logged and turned into null.
            try {
                final ServiceLoader<INeftaSdk> loader =
                    ServiceLoader.load(INeftaSdk.class, INeftaSdk.class.getClassLoader());

                // Only the first registered provider is used; any others are ignored.
                return (INeftaSdk) CollectionsKt.firstOrNull((Iterable) loader);
            } catch (final Throwable error) {
                WildLogger.INSTANCE.log(
                    "[Mediation] Nefta module could not be instantiated",
                    LogLevel.ERROR,
                    error
                );
            }

            return null;
        }

        /**
         * Private so that the static Companion field is the only instance.
         */
        private Companion() {

        }
    }
}
