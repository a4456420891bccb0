/*
 * Stores int, float and string values in one private SharedPreferences file named by the backup
 * agent's constant, and tells BackupManager after each successful write so the data is scheduled
 * for backup. init must run first, because it fills the static pref and package name that every
 * other method reads. Writes go through createEditor and applyChanges, which commits
 * synchronously. Reads fall back to zero or an empty string and report failures through Sentry and
 * the native error channel.
 */
package com.tornevex.HouseOfFun.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.HofBackupAgent;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.eErrorIds;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Map;

public class BackupStorage {
    static final String LOG_TAG = "BackupStorage";    
    private static SharedPreferences pref;
    private static String package_name;

    public static void init(HOFActivity activity){
        package_name = activity.getApplicationContext().getPackageName();
        pref = activity.getSharedPreferences(HofBackupAgent.HOF_BACKUP_PREFERENCES, Context.MODE_PRIVATE);
        // Outside distribution builds, every stored key and value is dumped to logcat.
        if(!HOFActivity.isDISTRIBUTION()){
            Map<String, ?> allPrefs = pref.getAll();
            Log.i(LOG_TAG, "All storage values:");
            for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                Log.i(LOG_TAG, "key: " + key + ", value: " + value);
            }
        }
    }

    private static SharedPreferences.Editor createEditor(){
        return pref.edit();
    }

    /**
     * commit writes synchronously and returns false on failure; only a successful commit calls
     * dataChanged, so a failed write never requests a backup.
     */
    private static boolean applyChanges(SharedPreferences.Editor editor){
        boolean result = editor.commit();
        if(result){
            BackupManager.dataChanged(package_name);
        }
        return result;
    }

    /**
     * Before init, pref is null and createEditor throws a NullPointerException, which this method
     * does not catch.
     */
    public static boolean SaveIntParam(String par_name, int par_val) {
        SharedPreferences.Editor editor = createEditor();
        editor.putInt(par_name, par_val);
        boolean result = applyChanges(editor);
        if (!result) {
            SentryLogcatAdapter.e(LOG_TAG, "Error saving int " + par_name + ", val: " + par_val);
        }
        return result;
    }

    public static boolean SaveFloatParam(String par_name, float par_val) {
        SharedPreferences.Editor editor = createEditor();
        editor.putFloat(par_name, par_val);
        boolean result = applyChanges(editor);
        if (!result) {
            SentryLogcatAdapter.e(LOG_TAG, "Error saving float " + par_name + ", val: " + par_val);
        }
        return result;
    }

    public static boolean SaveStringParam(String par_name, String par_val) {
        SharedPreferences.Editor editor = createEditor();
        editor.putString(par_name, par_val);
        boolean result = applyChanges(editor);
        if (!result) {
            SentryLogcatAdapter.e(LOG_TAG, "Error saving string " + par_name + ", val: " + par_val);
        }
        return result;
    }

    /**
     * Returns 0 both for a missing key and for a stored zero; call HasParam to tell them apart. A
     * key holding another type makes getInt throw a ClassCastException, which is caught, logged
     * and reported as error_1316 while 0 is returned. If init has not run, pref is null and the
     * resulting NullPointerException takes the same path.
     */
    public static int GetIntParam(String par_name) {
        int result = 0;
        try {
            result = pref.getInt(par_name, 0);
        } catch (Exception ex) {
            SentryLogcatAdapter.e(LOG_TAG, ex.toString());
            JniCommon.nativeReportETSErrorTyped(eErrorIds.error_1316, "BackupStorage : error get int param " + par_name + ", ex = " + ex.toString());
        }
        return result;
    }

    public static float GetFloatParam(String par_name) {
        float result = 0;
        try {
            result = pref.getFloat(par_name, 0);
        } catch (Exception ex) {
            SentryLogcatAdapter.e(LOG_TAG, ex.toString());
            JniCommon.nativeReportETSErrorTyped(eErrorIds.error_1316, "BackupStorage : error get float param " + par_name + ", ex = " + ex.toString());
        }
        return result;
    }

    public static String GetStringParam(String par_name) {
        String result = "";
        try {
            result = pref.getString(par_name, "");
        } catch (Exception ex) {
            SentryLogcatAdapter.e(LOG_TAG, ex.toString());
            JniCommon.nativeReportETSErrorTyped(eErrorIds.error_1316, "BackupStorage : error get string param " + par_name + ", ex = " + ex.toString());
        }
        return result;
    }

    /**
     * The commit result is discarded, so a failed removal is neither logged nor returned.
     */
    public static void EraseParam(String par_name) {
        SharedPreferences.Editor editor = createEditor();
        editor.remove(par_name);
        applyChanges(editor);
    }
    
    public static boolean HasParam(String par_name) {
        return pref.contains(par_name);
    }

}
