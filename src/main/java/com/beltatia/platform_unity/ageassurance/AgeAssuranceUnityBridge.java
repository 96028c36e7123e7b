/*
 * Lets a Unity game use one process-wide age assurance manager through static methods. initialize
 * must succeed before anything else: it builds an analytics adapter, resolves the environment from
 * the platform string, constructs the manager, and then sets the flag that every other entry point
 * checks first. The query methods turn the manager's nullable Kotlin results into plain ints and
 * booleans, using -1 where a value is absent. requestAgeSignals does not return its result. It
 * wraps the Unity callback in two function objects, and the manager later invokes one of them.
 * Failures that happen before the request is made go to the same failure callback with code -1.
 */
package com.beltatia.platform_unity.ageassurance;

import android.content.Context;
import android.util.Log;

import com.beltatia.ageassurance.AgeAssuranceManager;
import com.beltatia.ageassurance.AgeSignalsError;
import com.beltatia.ageassurance.AgeVerificationStatus;
import com.beltatia.ageassurance.IAgeAssuranceManager;
import com.beltatia.ageassurance.PlatformEnvironment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
AgeAssuranceUnityBridge.java
Static entry points that let Unity games reach the platform age assurance manager.
Every call returns a fallback value (-1 or false) when the bridge or the manager is not available.
*/

public final class AgeAssuranceUnityBridge {

    private static final String TAG = "AgeAssuranceUnityBridge";
    /**
     * Set to true only after a manager has been assigned, and never reset. A later initialize that
     * throws leaves the earlier manager and flag in place.
     */
    private static boolean isInitialized;
    /**
     * Shared by all entry points and assigned only in initialize.
     */
    private static IAgeAssuranceManager ageAssuranceManager;
    /**
     * The entry points are static and do not use this instance.
     */
    @NotNull
    public static final AgeAssuranceUnityBridge INSTANCE = new AgeAssuranceUnityBridge();

    private AgeAssuranceUnityBridge() {}

    public static final void setPlayerId(@NotNull String playerId) {
        // getClass throws NullPointerException on a null id, so a null id fails before the
        // initialization check instead of being logged.
        playerId.getClass();

        if (isInitialized) {
            IAgeAssuranceManager manager = ageAssuranceManager;

            if (manager != null) {
                manager.setPlayerId(playerId);
            }
            else {
                Log.e(TAG, "Age Assurance manager not available");
            }
        }
        else {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");
        }
    }

    /**
     * Returns true once the manager is built. Any exception from the adapter, the environment
     * lookup or the manager constructor is logged and becomes false.
     */
    public static final boolean initialize(@NotNull String clientId, @NotNull String platformIdentifier) {
        clientId.getClass();

        platformIdentifier.getClass();
        try {
            PlatformAnalyticsAdapter analytics = new PlatformAnalyticsAdapter();
            // The environment is resolved before the field is assigned, so an exception here or in
            // the constructor leaves ageAssuranceManager unchanged.
            PlatformEnvironment environment = PlatformEnvironment.Companion.fromValue(platformIdentifier);
            ageAssuranceManager = new AgeAssuranceManager(clientId, environment, analytics);

            // Set after the assignment, so the flag is never true for an attempt whose manager was
            // not built.
            isInitialized = true;

            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to initialize Age Assurance Unity Bridge", e);

            return false;
        }
    }

    public static final int getVerificationStatus() {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return -1;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager != null) {
            AgeVerificationStatus verificationStatus = manager.getVerificationStatus();

            // A null status also yields -1, so Unity gets the same value for "no status" as for an
            // uninitialized bridge.
            return verificationStatus != null ? verificationStatus.getValue() : -1;
        }
        else {
            Log.e(TAG, "Age Assurance manager not available");

            return -1;
        }
    }

    public static final int getResolutionStatus() {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return -1;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager != null) {
            return manager.getResolutionStatus().getValue();
        }
        else {
            Log.e(TAG, "Age Assurance manager not available");

            return -1;
        }
    }

    public static final int getAgeLower() {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return -1;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager != null) {
            // A null Integer means the manager has no lower bound. For example, 13 reaches Unity
            // as 13, and null reaches it as -1.
            Integer ageLower = manager.getAgeLower();

            return ageLower != null ? ageLower : -1;
        }
        else {
            Log.e(TAG, "Age Assurance manager not available");

            return -1;
        }
    }

    public static final int getAgeUpper() {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return -1;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager != null) {
            // Same conversion as getAgeLower: a null upper bound becomes -1.
            Integer ageUpper = manager.getAgeUpper();

            return ageUpper != null ? ageUpper : -1;
        }
        else {
            Log.e(TAG, "Age Assurance manager not available");

            return -1;
        }
    }

    /**
     * false is both the fallback and a real "not a child" answer, so this call alone cannot tell
     * them apart.
     */
    public static final boolean isChild() {
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return false;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager != null) {
            return manager.isChild();
        }
        else {
            Log.e(TAG, "Age Assurance manager not available");

            return false;
        }
    }

    /**
     * Only the flag is checked and the manager is not consulted, so true means initialize
     * succeeded.
     */
    public static final boolean isAgeVerificationAvailable() {
        if (isInitialized) {
            return true;
        }
        else {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return false;
        }
    }

    /**
     * With a null callback, every outcome is only logged. Errors raised by the bridge itself use
     * code -1 with a short text, while errors from the manager carry the manager's own code.
     */
    public static final void requestAgeSignals(@NotNull Context context, @Nullable IAgeAssuranceCallback callback) {
        context.getClass();
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            if (callback != null) {
                callback.OnRequestAgeSignalsFailure(-1, "unity bridge not initialized");

                return;
            }

            return;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager == null) {
            Log.e(TAG, "Age Assurance manager not available");

            if (callback != null) {
                callback.OnRequestAgeSignalsFailure(-1, "manager not available");

                return;
            }

            return;
        }

        try {
            // The manager keeps the two wrappers and calls one of them later. Only an exception
            // thrown synchronously by this call reaches the catch below.
            manager.requestAgeSignals(
                    context,
                    new SuccessCallback(callback),
                    new FailureCallback(callback)
            );
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to request age signals", e);

            if (callback != null) {
                // If getMessage returns null, string concatenation makes the text end in "null".
                callback.OnRequestAgeSignalsFailure(-1, "Failed to request age signals: " + e.getMessage());
            }
        }
    }

    /**
     * Failures are only logged, because there is no callback to report them to Unity.
     */
    public static final void openSettings(@NotNull Context context) {
        context.getClass();
        if (!isInitialized) {
            Log.e(TAG, "Age Assurance Unity Bridge not initialized");

            return;
        }

        IAgeAssuranceManager manager = ageAssuranceManager;

        if (manager != null) {
            manager.openSettings(context);
        }
        else {
            Log.e(TAG, "Age Assurance manager not available");
        }
    }

    // Forwards a successful age signals result to Unity; missing ages are reported as -1.
    private static final class SuccessCallback extends Lambda<Unit>
            implements Function3<Integer, Integer, AgeVerificationStatus, Unit> {
        /**
         * May be null; checked on each invocation.
         */
        private final IAgeAssuranceCallback callback;

        SuccessCallback(@Nullable IAgeAssuranceCallback callback) {
            // The arity given to Lambda matches Function3's three parameters.
            super(3);
            this.callback = callback;
        }

        @Override
        public Unit invoke(@Nullable Integer ageLower, @Nullable Integer ageUpper,
                @NotNull AgeVerificationStatus status) {
            if (callback != null) {
                // For example, (13, null, status) reaches Unity as (13, -1, status.getValue()).
                callback.OnRequestAgeSignalsSuccess(ageLower != null ? ageLower.intValue() : -1,
                        ageUpper != null ? ageUpper.intValue() : -1, status.getValue());
            }
            return Unit.INSTANCE;
        }
    }

    // Forwards an age signals error to Unity.
    private static final class FailureCallback extends Lambda<Unit>
            implements Function2<AgeSignalsError, Boolean, Unit> {
        private final IAgeAssuranceCallback callback;

        FailureCallback(@Nullable IAgeAssuranceCallback callback) {
            // The arity given to Lambda matches Function2's two parameters.
            super(2);
            this.callback = callback;
        }

        @Override
        public Unit invoke(@NotNull AgeSignalsError error, Boolean flag) {
            // Unboxing throws NullPointerException on a null flag. The flag's value is not used
            // otherwise.
            flag.booleanValue();
            if (callback != null) {
                // The code and text come from the manager's error object, unlike the -1 codes the
                // bridge uses for its own failures.
                callback.OnRequestAgeSignalsFailure(error.getCode(), error.getDescription());
            }
            return Unit.INSTANCE;
        }
    }
}
