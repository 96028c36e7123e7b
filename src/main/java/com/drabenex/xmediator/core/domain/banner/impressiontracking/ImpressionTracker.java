/*
 * Contract for tracking banner impressions: a registered listener receives ImpressionError
 * outcomes, and reset does nothing unless overridden.
 */
package com.drabenex.xmediator.core.domain.banner.impressiontracking;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ImpressionTracker {
    void observe(Function1<? super ImpressionError, Unit> listener);

    void stop();

    default void reset() {
    }
}
