/*
 * Client-side Binder proxy for the IAdPreloader interface. Each call takes a data parcel from the
 * base class, writes its arguments in a fixed order and sends the parcel with that method's
 * transaction code.
 */
package tennis.core;

import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;

public final class AdPreloaderProxy extends BinderProxyBase implements AdPreloader {
   public AdPreloaderProxy(IBinder binder) {
      super(binder, "com.google.android.gms.ads.internal.client.IAdPreloader", 4);
   }

   @Override
   public final void preload(ArrayList list, PreloadCallback callback) {
      Parcel data = this.obtainData();
      data.writeTypedList(list);
      ParcelWriter.writeInterface(data, callback);
      // The list is written before the callback, and the remote side must read them in that order
      // for code 1.
      this.transact(data, 1);
   }

   @Override
   public final void setListener(PreloadListener listener) {
      Parcel data = this.obtainData();
      ParcelWriter.writeInterface(data, listener);
      this.transact(data, 8);
   }

   @Override
   public final void sendValue(int value) {
      Parcel data = this.obtainData();
      data.writeInt(value);
      this.transact(data, 18);
   }
}
