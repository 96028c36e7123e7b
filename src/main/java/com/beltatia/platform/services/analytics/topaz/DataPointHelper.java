/*
 * Names the transport of the device's active network from the capabilities that
 * ConnectivityManager reports for it.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class DataPointHelper {
   private DataPointHelper() {
   }

   /**
    * The kind of network that the device is on now: "wifi", "cellular", "ethernet", "other" or "none".
    */
   public static String getNetworkType(Context context) {
      ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
      // Without a connectivity service the capabilities stay null, which reads as "none" below.
      NetworkCapabilities capabilities = connectivity == null ? null
         : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
      if (capabilities == null) {
         return "none";
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
         return "wifi";
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
         return "cellular";
      } else {
         return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
      }
   }
}
