/*
 * Checks three runtime permissions against the activity from HOFActivity.GetHOFActivity() and asks
 * the system for any that are missing. CheckPermissions is the entry point. Its request is
 * answered asynchronously, and onRequestPermissionsResult handles that answer for this class's
 * request code by only logging each permission and whether it was granted.
 */
package com.tornevex.HouseOfFun;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 999111;


    /**
     * Returns true only when all three are already granted; otherwise it starts one request for
     * just the missing ones and returns false without waiting, so false does not mean denied.
     */
    boolean CheckPermissions() {
        boolean isGranted = false;
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};
        List<String> permissionsArray = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (!IsPermissionGranted(permissions[i])) {
                permissionsArray.add(permissions[i]);
            }
        }
        if (permissionsArray.size() > 0) {
            requestPermissions(permissionsArray.toArray(new String[permissionsArray.size()]));
        } else {
            isGranted = true;
        }

        return isGranted;
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true without checking.
     */
    public static boolean IsPermissionGranted(String permission) {
        boolean checkPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = PermissionChecker.checkSelfPermission(HOFActivity.GetHOFActivity(), permission);
            checkPermission = permissionCheck == PermissionChecker.PERMISSION_GRANTED;
        }

        LogH.d("PERMISSIONS", permission + " checkPermission=" + checkPermission);

        return checkPermission;
    }


    public void requestPermissions(String[] requestPermissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogH.i("PERMISSIONS", "requestPermissions");
            ActivityCompat.requestPermissions(HOFActivity.GetHOFActivity(), requestPermissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }


    /**
     * Other request codes are ignored; the loop expects grantResults to hold an entry for each
     * permission.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                LogH.i("PERMISSIONS", "onRequestPermissionsResult REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS");

                for (int item = 0; item < permissions.length; item++) {
                    LogH.i("PERMISSIONS", permissions[item] + "=" + (grantResults[item] == PackageManager.PERMISSION_GRANTED));
                }
                break;
        }
    }


}
