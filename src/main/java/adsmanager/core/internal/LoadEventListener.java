package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;

public interface LoadEventListener {

    public abstract void onLoadEvent(@NotNull LoadEvent event);

    public static final class Companion {

        static final Companion INSTANCE = new Companion();

        /**
         * Discards every event, so callers can use it as a default instead of checking for null.
         */
        @NotNull private static final LoadEventListener NONE = new LoadEventListener() {
            @Override
            public void onLoadEvent(@NotNull LoadEvent event) {
                // Intentionally blank.
            }
        };

        private Companion() {}

        @NotNull
        public static LoadEventListener getNONE() {
            return NONE;
        }
    }

    // Qualified, since the simple name would refer to this field itself.
    @NotNull
    public static final Companion Companion = LoadEventListener.Companion.INSTANCE;

    /** The same as Companion.getNONE(), for Kotlin callers; declared after Companion, which it reads. */
    @NotNull
    LoadEventListener NONE = LoadEventListener.Companion.getNONE();
}
