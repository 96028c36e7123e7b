/*
 * j85 subclass over an IBinder and a descriptor; zze passes the result of k0() to v1.
 */
package tennis.core;

import android.os.IBinder;

public final class ServiceConnectionProxy extends j85 implements cu6 {
    public ServiceConnectionProxy(IBinder iBinder, String descriptor, int version) {
        super(iBinder, descriptor, version);
    }

    @Override
    public final void zze() {
        v1(k0());
    }
}
