package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for the permissions in the extra "permissions", then broadcasts within the app whether all were
 * granted, and closes.
 */
public class GetPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        sendBroadcast(new Intent(granted ? "GetPermissionsActivity.permissions_granted"
                : "GetPermissionsActivity.permissions_denied").setPackage(getPackageName()));
        finish();
    }
}
