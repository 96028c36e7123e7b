/*
 * Defines the configuration failures the SDK reports, each a checked exception with a fixed
 * message prefix. A subclass either uses the constructor that keeps its cause or passes a mask. A
 * mask containing 2 discards the cause, which is how NotFound, ApiResponseError and NoData end up
 * with none.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.DefaultConstructorMarker;


/**
 * Public configuration errors surfaced by the SDK.
 */
public abstract class ConfigError extends Exception {
    public ConfigError(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        // The cause is kept only when (mask & 2) is zero; with 2 set, the exception's cause is
        // null.
        this(message, (mask & 2) != 0 ? null : cause, null);
    }

    private ConfigError(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigError(String message, Throwable cause, DefaultConstructorMarker marker) {
        this(message, cause);
    }

    /** Configuration not found. */
    public static final class NotFound extends ConfigError {
        @NotNull private final String cmError;

        public NotFound(@NotNull String cmError) {
            super("Configuration not found: " + cmError, null, 2, null);
            // getCmError returns the raw error text without the "Configuration not found: " prefix
            // that the message adds.
            this.cmError = cmError;
        }

        @NotNull
        public final String getCmError() {
            return this.cmError;
        }
    }

    /** Network error. */
    public static final class NetworkError extends ConfigError {
        public NetworkError(@NotNull Throwable cause) {
            super("Network error", cause, null);
        }
    }

    /** Decoding failed. */
    public static final class DecodingError extends ConfigError {
        public DecodingError(@NotNull Throwable cause) {
            super("Decoding error", cause, null);
        }
    }

    /** API responded with an error. */
    public static final class ApiResponseError extends ConfigError {
        public ApiResponseError(@NotNull String message) {
            super("API response error: " + message, null, 2, null);
        }
    }

    /** No data received. */
    public static final class NoData extends ConfigError {
        /**
         * This is a single shared instance; as with any Throwable, its stack trace is the one
         * captured when it was constructed during class initialization.
         */
        @NotNull public static final NoData INSTANCE = new NoData();

        private NoData() {
            super("No data received", null, 2, null);
        }
    }
}
