/*
 * Pairs a ready flag, initially false, with a callback.
 */
package tennis.ads;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StateHolder {
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public StateCallback callback;
}
