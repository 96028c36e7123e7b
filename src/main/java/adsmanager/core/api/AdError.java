/*
 * Defines the SDK's checked exception for ad failures. Each AdError carries a readable message, a
 * machine-readable code string, a map of waterfall parameters and an optional mediation code. Each
 * nested subclass fixes the code, and most also fix the message; all except MediationNoFill and
 * FailedToLoad pass an empty map and a null mediation code. Callers can therefore branch on either
 * the subclass or getCode. The constructors that take an int and a DefaultConstructorMarker fill
 * in defaulted arguments from a bit mask before delegating to the full constructor.
 */
package adsmanager.core.api;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class AdError extends Exception {

    /**
     * Null unless a caller passes one. Only the base, MediationNoFill and FailedToLoad
     * constructors accept a value.
     */
    @Nullable
    private final String mediationCode;

    @NotNull
    private final String code;

    /**
     * Stored as passed, not copied, so later changes to the caller's map show through
     * getWaterfallParams.
     */
    @NotNull
    private final Map<String, String> waterfallParams;

    /**
     * Every other constructor ends here. It sets the exception message through super and stores
     * the other fields unchanged.
     */
    public AdError(@NotNull String message, @NotNull String code, @NotNull Map<String, String> waterfallParams,
            @Nullable String mediationCode) {
        super(message);
        this.code = code;
        this.waterfallParams = waterfallParams;
        this.mediationCode = mediationCode;
    }

    /**
     * Bit 4 of defaults replaces waterfallParams with an empty map, and bit 8 replaces
     * mediationCode with null; message and code are always taken as given. For example, defaults
     * 12 yields both an empty map and a null mediation code.
     */
    public AdError(String message, String code, Map waterfallParams, String mediationCode, int defaults,
            DefaultConstructorMarker marker) {
        this(message, code, (defaults & 4) != 0 ? Collections.emptyMap() : waterfallParams,
                (defaults & 8) != 0 ? null : mediationCode);
    }

    @NotNull
    public final Map<String, String> getWaterfallParams() {
        return waterfallParams;
    }

    /**
     * True for every code except 'mediationNoFill'. MediationNoFill is therefore the only nested
     * subclass for which this is false, while AdNotReady or DailyLimitReached, for example, count
     * as connection errors.
     */
    public final boolean isConnectionError() {
        return !Intrinsics.areEqual(this.code, "mediationNoFill");
    }

    /**
     * Returns the same value as getCode.
     */
    @NotNull
    public final String errorCode() {
        return code;
    }

    @NotNull
    public final String getCode() {
        return code;
    }

    @Nullable
    public final String getMediationCode() {
        return mediationCode;
    }

    /**
     * A subclass with a no-argument constructor has a fixed message and code, so two instances of
     * it carry identical data.
     */
    public static final class MediationNotInitialized extends AdError {
        public MediationNotInitialized() {
            super("Mediation not initialized", "mediationNotInitialized", Collections.emptyMap(), null);
        }
    }

    public static final class MediationNoFill extends AdError {
        public MediationNoFill() {
            this(Collections.emptyMap(), null);
        }

        /**
         * Bit 1 of defaults substitutes an empty map and bit 2 a null mediation code, so defaults
         * 3 behaves like the no-argument constructor.
         */
        public MediationNoFill(Map map, String str, int defaults, DefaultConstructorMarker marker) {
            this((defaults & 1) != 0 ? Collections.emptyMap() : map, (defaults & 2) != 0 ? null : str);
        }

        /**
         * The code is always 'mediationNoFill', which makes isConnectionError false for every
         * instance.
         */
        public MediationNoFill(@NotNull Map<String, String> map, @Nullable String str) {
            super("No fill for the ad unit", "mediationNoFill", map, str);
        }
    }

    public static final class MediationNotAvailable extends AdError {
        public MediationNotAvailable(@NotNull String str) {
            // The name appears only in the message. The code is always 'mediationNotAvailable', so
            // callers matching on the code cannot tell which name was missing.
            super("No mediation adapter on classpath for '" + str
                    + "'. Add the matching mediation module to the build.",
                    "mediationNotAvailable",
                    Collections.emptyMap(),
                    null);
        }
    }

    public static final class FailedToLoad extends AdError {
        /**
         * In this class, bit 2 of defaults selects an empty map and bit 4 a null mediation code;
         * the message is always used as passed.
         */
        public FailedToLoad(String message, Map map, String str, int defaults, DefaultConstructorMarker marker) {
            this(message, (defaults & 2) != 0 ? Collections.emptyMap() : map, (defaults & 4) != 0 ? null : str);
        }

        /**
         * Unlike most subclasses, a load failure can carry waterfall parameters and a mediation
         * code.
         */
        public FailedToLoad(@NotNull String message, @NotNull Map<String, String> map, @Nullable String str) {
            super(message, "failedToLoad", map, str);
        }

        public FailedToLoad(@NotNull String message) {
            this(message, Collections.emptyMap(), null);
        }
    }

    public static final class AdPresentationFailed extends AdError {
        /**
         * Holds the same string already passed to super as the exception message, so
         * getErrorMessage equals getMessage.
         */
        @NotNull
        private final String errorMessage;

        public AdPresentationFailed(@NotNull String str) {
            super(str, "adPresentationFailed", Collections.emptyMap(), null);
            this.errorMessage = str;
        }

        @NotNull
        public final String getErrorMessage() {
            return errorMessage;
        }
    }

    public static final class AdNotReady extends AdError {
        public AdNotReady() {
            super("Ad is not ready", "adNotReady", Collections.emptyMap(), null);
        }
    }

    public static final class FailedToInitializeMediation extends AdError {
        public FailedToInitializeMediation(@NotNull String message) {
            super(message, "failedToInitializeMediation", Collections.emptyMap(), null);
        }
    }

    public static final class FailedToInitializeSDK extends AdError {
        public FailedToInitializeSDK(@NotNull String message) {
            super(message, "failedToInitializeSDK", Collections.emptyMap(), null);
        }
    }

    public static final class ConfigNotReady extends AdError {
        public ConfigNotReady() {
            super("Remote Config not loaded", "configNotReady", Collections.emptyMap(), null);
        }
    }

    public static final class OpportunityFailed extends AdError {
        public OpportunityFailed(@NotNull String message) {
            super(message, "opportunityFailed", Collections.emptyMap(), null);
        }
    }

    public static final class DisabledPlacement extends AdError {
        public DisabledPlacement() {
            super("Placement is disabled", "disabledPlacement", Collections.emptyMap(), null);
        }
    }

    public static final class AlreadyShowingAd extends AdError {
        public AlreadyShowingAd() {
            super("Ad already being shown", "alreadyShowingAd", Collections.emptyMap(), null);
        }
    }

    public static final class DailyLimitReached extends AdError {
        public DailyLimitReached() {
            super("Daily limit reached for placement", "dailyLimitReached", Collections.emptyMap(), null);
        }
    }

    public static final class BreaksFirstSessionRule extends AdError {
        public BreaksFirstSessionRule() {
            super("User is in first session", "breaksFirstSessionRule", Collections.emptyMap(), null);
        }
    }

    public static final class BreaksPayingUserRule extends AdError {
        public BreaksPayingUserRule() {
            super("Is paying user", "breaksPayingUserRule", Collections.emptyMap(), null);
        }
    }

    public static final class BreaksIntervalRule extends AdError {
        public BreaksIntervalRule() {
            super("Showed another ad too recently", "breaksIntervalRule", Collections.emptyMap(), null);
        }
    }

    public static final class NotEnoughTimeInBackground extends AdError {
        public NotEnoughTimeInBackground() {
            super("Not enough time in background", "notEnoughTimeInBackground", Collections.emptyMap(), null);
        }
    }

    public static final class MemoryLimitReached extends AdError {
        public MemoryLimitReached() {
            super("Memory limit reached", "memoryLimitReached", Collections.emptyMap(), null);
        }
    }

    public static final class IncompatibleConfig extends AdError {
        public IncompatibleConfig(@NotNull String message) {
            super(message, "incompatibleConfig", Collections.emptyMap(), null);
        }
    }

    public static final class LoadCanceled extends AdError {
        public LoadCanceled() {
            super("Load canceled", "loadCanceled", Collections.emptyMap(), null);
        }
    }

    public static final class InitializationSkipped extends AdError {
        public InitializationSkipped(@NotNull String reason) {
            // The reason is appended after a fixed prefix. For example, reason
            // 'disabled_by_config' gives the message 'SDK initialization skipped:
            // disabled_by_config'.
            super("SDK initialization skipped: " + reason, "initializationSkipped", Collections.emptyMap(), null);
        }
    }

    public static final class AdWithheld extends AdError {
        public AdWithheld() {
            super("Ad withheld by the game", "adWithheld", Collections.emptyMap(), null);
        }
    }

    public static final class EvaluateDisplayFailed extends AdError {
        public EvaluateDisplayFailed(@NotNull String message) {
            super(message, "evaluateDisplayFailed", Collections.emptyMap(), null);
        }
    }

    public static final class CacheLimitReached extends AdError {
        public CacheLimitReached() {
            super("Cached ads limit reached", "cacheLimitReached", Collections.emptyMap(), null);
        }
    }

    public static final class FirstResponsePending extends AdError {
        public FirstResponsePending() {
            super("First load response still pending", "firstResponsePending", Collections.emptyMap(), null);
        }
    }

    public static final class InsightMissing extends AdError {
        public InsightMissing() {
            super("No insight for the ad unit", "insightMissing", Collections.emptyMap(), null);
        }
    }
}
