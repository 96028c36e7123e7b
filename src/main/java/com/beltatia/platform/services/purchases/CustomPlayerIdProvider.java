package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Provides a custom player identifier to the purchases store.
 *
 * Subclass this to supply a custom player ID string.
 */
public class CustomPlayerIdProvider {

    /**
     * Default provider: the base method always returns null, so no custom player id is supplied.
     */
    public static final CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider();

    /**
     * Called when a custom player ID is requested.
     *
     * Override this method to provide a custom player identifier.
     *
     * @return The custom player ID string, or null if no custom ID is available.
     */
    @Nullable
    public String onCustomPlayerIdRequested() {

        // Null means no custom id is available; subclasses override this to supply one.
        return null;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
