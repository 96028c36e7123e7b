/*
 * Client proxy for the IGmsServiceBroker Binder interface: getService marshals the callbacks
 * binder and a GetServiceRequest into a parcel, makes a blocking transaction on the wrapped remote
 * binder, and rethrows any failure unchecked.
 */
package tennis.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;

public final class GmsServiceBrokerProxy implements IInterface {

    public final IBinder remote;

    public GmsServiceBrokerProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    public final void getService(IGmsCallbacks callbacks, GetServiceRequest request) {
        try {
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                obtain.writeStrongBinder(callbacks.asBinder());
                // The 1 marks the request as present ahead of its parcelable body, which is the
                // usual layout for a non-null parcelable argument.
                obtain.writeInt(1);
                request.writeToParcel(obtain, 0);
                this.remote.transact(46, obtain, obtain2, 0);
                // Rethrows an exception the remote side wrote into the reply; flag 0 on transact
                // makes the call wait for that reply.
                obtain2.readException();
            } finally {
                obtain2.recycle();
                obtain.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original throwable leaves unchanged; the return
        // type only lets callers write throw at the call site.
        throw (T) thrown;
    }
}
