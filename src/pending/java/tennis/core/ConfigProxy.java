/*
 * Binder client proxy with one call: setConfig writes the ConfigParcel and sends it under
 * transaction code 4 through transactVoid.
 */
package tennis.core;

import android.os.IBinder;
import android.os.Parcel;

public final class ConfigProxy extends RemoteProxy implements ConfigApi {
    @Override // tennis.core.ConfigApi
    public final void setConfig(ConfigParcel config) {
        Parcel data = newRequest();
        ParcelCodec.writeParcelable(data, config);
        transactVoid(data, 4);
    }

    public ConfigProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
