/*
 * Unchecked exception carrying a caller-given message, plus a static Companion instance that holds
 * no state. RemoteConfig.getData throws it with the requested key as the message.
 */
package com.eldatec.libs.remoteconfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DefaultValueNotDefinedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * One shared instance, created through the marker constructor; it offers nothing beyond its
     * existence.
     */
    @NotNull
    public static final DefaultValueNotDefinedException.Companion Companion = new DefaultValueNotDefinedException.Companion((DefaultConstructorMarker) null);

    public DefaultValueNotDefinedException(@Nullable String message) {
        super(message);
    }

    /**
     * Holds no members; the public constructor taking a marker only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
