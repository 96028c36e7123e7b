/*
 * j85 subclass over an IBinder and a descriptor that implements IInterface and adds no methods of
 * its own.
 */
package tennis.core;

import android.os.IBinder;
import android.os.IInterface;

public final class ServiceStubProxy extends j85 implements IInterface {
    public ServiceStubProxy(IBinder iBinder, String descriptor, int version) {
        super(iBinder, descriptor, version);
    }
}
