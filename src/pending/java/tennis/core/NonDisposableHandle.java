/*
 * Shared no-op handle: a() does nothing, getParent returns null, b(Throwable) always returns
 * false, and toString returns a fixed name.
 */
package tennis.core;

public final class NonDisposableHandle implements uz0, q60 {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public final String toString() {
        return "NonDisposableHandle";
    }

    @Override
    public final void a() {
    }

    @Override
    public final r52 getParent() {
        return null;
    }

    @Override
    public final boolean b(Throwable th) {
        return false;
    }
}
