package com.tornevex.HouseOfFun.Targets;

import android.content.Context;
import android.util.Log;

import com.tornevex.HouseOfFun.Jni.JniCommon;

/**
 * Update target with no update service behind it. Native code still gets a reply to every
 * request: no update available for a check, and code 6 for preload and perform. Subclasses
 * override what their market supports.
 */
public class AndroidUpdateBase
{
    private static final String TAG = "AndroidUpdateBase";

    public void onStart(Context context) {}

    public void Init(boolean isRepeatInit) {}

    public void onStop() {}

    public void CheckUpdateAvailability()
    {
        Log.d(TAG, "No update service on this market");
        JniCommon.onCheckUpdateResponse(false);
    }

    public void PerformUpdate(final boolean bRestartAfterUpdate)
    {
        Log.d(TAG, "No update service on this market");
        JniCommon.onPerformUpdateResponse(6/*ServiceIsNotReady*/);
    }

    public void PreloadAppUpdate()
    {
        Log.d(TAG, "No update service on this market");
        JniCommon.onPreloadUpdateResponse(6/*ServiceIsNotReady*/);
    }
}
