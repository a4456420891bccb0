package com.tornevex.HouseOfFun;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class HofBackupAgent extends BackupAgentHelper
{
    /**
     * Name of the SharedPreferences file to back up. Only keys written to this file are included.
     */
    public static final String  HOF_BACKUP_PREFERENCES = "hof_backup_preferences";

    static final String LOG_TAG = "HofBackupAgent";
    /**
     * Key that labels this helper's data in the backup set. Restore matches helpers by this key,
     * so changing it leaves earlier backups unrestored.
     */
    static final String PREFS_BACKUP_KEY = "hof_prefs";

    @Override
    public void onCreate()
    {
        Log.i(LOG_TAG, "onCreate");

        // A backup helper for preferences. NOTE, this will back up all the keys in the preference file, so if the user deletes prefs, it'll restore the deleted ones. But it won't delete any prefs
        SharedPreferencesBackupHelper pSharedPrefsBackupHelper = new SharedPreferencesBackupHelper(this, HOF_BACKUP_PREFERENCES);
        addHelper(PREFS_BACKUP_KEY, pSharedPrefsBackupHelper);
    }

    // Never need to call back up directly
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,ParcelFileDescriptor newState) throws IOException
    {
        Log.i(LOG_TAG, "onBackup");
        // The super call runs the registered helpers. Without it nothing is written.
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        Log.i(LOG_TAG, "onRestore");
        // The super call hands the restored data to the preferences helper.
        super.onRestore(data, appVersionCode, newState);

    }
}
