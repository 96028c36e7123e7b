/*
 * Asks the installed store app whether this app may show an in-app review and, if allowed, opens
 * the review screen the store returns. The constructor first checks a metadata flag on the store
 * package, then registers a one-shot receiver and broadcasts the request. The receiver fills
 * hasAuthority and deeplinkUri from the reply. execute() depends on that reply having arrived;
 * until then hasAuthority is false and it does nothing.
 */
package com.garvozo.games.sports.free.tennis.clash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.services.core.properties.ClientProperties;

public class SamsungReviewAuthorityReceiver {

    /**
     * Kept as a field so the anonymous receiver can unregister itself; it handles only the first
     * reply.
     */
    private BroadcastReceiver authorityReceiver;
    /**
     * Stays false if the constructor returned early or no reply has come yet.
     */
    private boolean hasAuthority;
    /**
     * Set only when the reply's errorCode is zero or absent; otherwise left null.
     */
    private String deeplinkUri;

    public SamsungReviewAuthorityReceiver() {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();

        try {
            // 128 = PackageManager.GET_META_DATA
            int isSupported = pm.getApplicationInfo("com.sec.android.app.samsungapps", 128).metaData.getInt("com.sec.android.app.samsungapps.review.inappReview", 0);
            // A missing metadata key reads as 0, so it counts as unsupported and nothing is
            // registered or sent.
            if (isSupported == 0) {
                Log.e("SamsungReviewAuthorityReceiver", "GalaxyStore does not support in-app review function");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SamsungReviewAuthorityReceiver", "GalaxyStore is not installed in your device");
            return;
        }

        // The application context is used both to register here and to unregister inside
        // onReceive, so the two calls match.
        Context context = ClientProperties.getApplicationContext();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.sec.android.app.samsungapps.RESPONSE_INAPP_REVIEW_AUTHORITY");
        authorityReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes later broadcasts of the same action leave this
                // instance's state alone.
                ClientProperties.getApplicationContext().unregisterReceiver(this);
                hasAuthority = intent.getBooleanExtra("hasAuthority", false);
                int errorCode = intent.getIntExtra("errorCode", 0);
                if (errorCode > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("hasAuthority : " + hasAuthority).append("\r\nErrorCode : " + errorCode);
                    Log.e("SamsungReviewAuthorityReceiver", builder.toString());
                } else {
                    deeplinkUri = intent.getStringExtra("deeplinkUri");
                }

            }
        };
        // 2 = ContextCompat.RECEIVER_EXPORTED
        ContextCompat.registerReceiver(context, authorityReceiver, iFilter, 2);
        Intent intent = new Intent("com.sec.android.app.samsungapps.REQUEST_INAPP_REVIEW_AUTHORITY");
        // Limits delivery of the request to the store package.
        intent.setPackage("com.sec.android.app.samsungapps");
        intent.putExtra("callerPackage", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void execute() {
        // Returns silently when authority was refused or has not been reported yet.
        if(!hasAuthority) return;

        Intent it = new Intent();
        it.setData(Uri.parse(deeplinkUri));
        it.setPackage("com.sec.android.app.samsungapps");
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_INCLUDE_STOPPED_PACKAGES
        it.addFlags(67108896);
        UnityPlayer.currentActivity.startActivity(it);
    }
}
