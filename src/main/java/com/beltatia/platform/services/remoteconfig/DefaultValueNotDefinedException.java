/*
 * Unchecked exception that RemoteConfig.getData throws when asked for a key whose default was
 * never defined, with the key as its message.
 */
package com.beltatia.platform.services.remoteconfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DefaultValueNotDefinedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    @NotNull
    public static final Companion Companion = new Companion();

    public DefaultValueNotDefinedException(@Nullable String key) {
        super(key);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
