package adsmanager.core.mediation.forceclose;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Attaches and detaches the close affordance over an activity.
 */
public interface ForceCloseOverlay {
    /** Attach the close affordance; {@code onClose} runs when the user taps it. */
    void attach(@NotNull Function0<Unit> onClose);

    /** Remove the overlay. */
    void detach();
}
