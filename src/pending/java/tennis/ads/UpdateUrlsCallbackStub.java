/*
 * Turns a binder into an UpdateUrlsCallback. A null binder yields null. A binder that answers the
 * descriptor with a local UpdateUrlsCallback is returned directly. Any other binder is wrapped in
 * an InterfaceProxy bound to that descriptor.
 */
package tennis.ads;

import android.os.IBinder;
import android.os.IInterface;

public abstract class UpdateUrlsCallbackStub extends BaseBinderStub implements UpdateUrlsCallback {
    public static UpdateUrlsCallback asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.query.IUpdateUrlsCallback");
        if (queryLocalInterface instanceof UpdateUrlsCallback) {
            return (UpdateUrlsCallback) queryLocalInterface;
        }
        return new InterfaceProxy(iBinder, "com.google.android.gms.ads.internal.query.IUpdateUrlsCallback", 4);
    }

    protected UpdateUrlsCallbackStub() {
        super(null);
    }
}
