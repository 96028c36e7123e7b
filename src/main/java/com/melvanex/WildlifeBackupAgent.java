/*
 * Registers the "backup" preferences file with Android's key/value backup through a
 * SharedPreferences helper, and logs each backup and restore callback. The helper must be added in
 * onCreate, before the framework calls onBackup or onRestore. Each callback calls the
 * BackupAgentHelper version first and logs only after it returns without throwing.
 */
package com.melvanex;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class WildlifeBackupAgent extends BackupAgentHelper {
    private static final String TAG = "WildlifeBackupAgent";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // The helpers do the actual work here: they write changed preferences into data and record
        // their state in newState.
        super.onBackup(oldState, data, newState);
        StringBuilder message = new StringBuilder().append("Backup stored");
        Log.i(TAG, message.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On restore, BackupAgentHelper hands entities to helpers by this key, so changing TAG
        // changes which stored data this helper receives.
        addHelper(TAG, new SharedPreferencesBackupHelper(this, WildlifeBackupManager.PREFERENCES_NAME));
        StringBuilder message = new StringBuilder().append("Backup agent created");
        Log.i(TAG, message.toString());
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        super.onFullBackup(data);
        StringBuilder message = new StringBuilder().append("Full backup stored");
        Log.i(TAG, message.toString());
    }

    @Override
    public void onQuotaExceeded(long backupDataBytes, long quotaBytes) {
        super.onQuotaExceeded(backupDataBytes, quotaBytes);
        // For example, 2048 bytes against a 1024-byte quota logs "Backup quota exceeded:
        // 2048/1024".
        StringBuilder message = new StringBuilder()
                .append("Backup quota exceeded: ")
                .append(backupDataBytes)
                .append("/")
                .append(quotaBytes);
        Log.e(TAG, message.toString());
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        // appVersionCode is the version of the app that wrote the backup; it is only logged and
        // does not change what is restored.
        StringBuilder message = new StringBuilder()
                .append("Backup restore started for appVersionCode ")
                .append(appVersionCode);
        Log.i(TAG, message.toString());
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        StringBuilder message = new StringBuilder().append("Backup restored");
        Log.i(TAG, message.toString());
    }
}
