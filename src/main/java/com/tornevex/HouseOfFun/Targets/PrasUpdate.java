/*
 * Wraps a PrasUpdateHelper so native code can check for, preload and perform app updates, with
 * each outcome reported back through a JniCommon callback. onStart must run first to create the
 * helper, and it does so only for the two Pras market types. Init then sets the helper up with the
 * native stage name. A check asked for before the helper is ready is stored in m_checkForUpdate
 * and replayed after a successful Init, while an early perform or preload request gets
 * RESULT_ERROR at once.
 */
package com.tornevex.HouseOfFun.Targets;

import android.content.Context;
import android.util.Log;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.melravo.prasandroidupdate.PrasUpdateHelper;

import io.sentry.android.core.SentryLogcatAdapter;

public class PrasUpdate extends AndroidUpdateBase
{
    /**
     * Stays null for non-Pras market types, which turns every other method into a no-op or an
     * error reply.
     */
    private PrasUpdateHelper mUpdateHelper = null;
    /**
     * Set when a check arrives before the helper is ready; Init clears it and issues the check
     * again.
     */
    private boolean m_checkForUpdate = false;
    private boolean m_isReady = false;
    private boolean m_isInitialized = false;

    @Override
    public void onStart(Context context) {
        // The null test means repeated onStart calls keep the first helper.
        if (mUpdateHelper == null && (TargetsManager.Get().IsPrasVip() || TargetsManager.Get().IsPrasRegular())) {
            mUpdateHelper = new PrasUpdateHelper(context);
            mUpdateHelper.EnableDebugLog();
        }
    }

    @Override
    public void Init(boolean isRepeatInit) {

        if (mUpdateHelper == null) {
            return;
        }

        // A second Init is skipped unless isRepeatInit is true, which runs the helper setup again
        // with a fresh stage name.
        if (!m_isInitialized || isRepeatInit) {
            try {
                mUpdateHelper.Init(JniCommon.nativeGetPrasStageName());

                // The flags are set only after helper Init returns, so a throw leaves them
                // unchanged and keeps any pending check queued.
                m_isReady = true;
                m_isInitialized = true;

                if (m_checkForUpdate) {
                    m_checkForUpdate = false;
                    CheckUpdateAvailability();
                }

            } catch( Exception e ) {
                SentryLogcatAdapter.e("PrasUpdate", "Error initializing update helper: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public boolean IsReady() {
        // All three must hold: this class has finished Init, the helper exists, and the helper
        // itself reports ready.
        return m_isReady && mUpdateHelper != null && mUpdateHelper.IsReady();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void CheckUpdateAvailability()
    {
        if( mUpdateHelper != null && mUpdateHelper.IsReady()) {
            // The check is posted to the UI thread of the HOF activity, and the listener passes
            // its result straight to native code.
            HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUpdateHelper.CheckAppUpdate(new PrasUpdateHelper.OnCheckAppUpdateListener() {
                        @Override
                        public void onCheckUpdateFinished(boolean isUpdateAvailable) {
                            Log.d("PrasUpdate", "onCheckUpdateFinished result: " + String.valueOf(isUpdateAvailable));

                            JniCommon.onCheckUpdateResponse(isUpdateAvailable);
                        }
                    });
                }
            });
        }
        else
        {
            Log.d("PrasUpdate", "Update SDK isnt ready");
            // If the helper is still not ready when Init replays this call, the flag is set again
            // and waits for the next Init.
            m_checkForUpdate = true;
        }
    }

    @Override
    public void PerformUpdate(final boolean bRestartAfterUpdate)
    {
        if (mUpdateHelper != null && mUpdateHelper.IsReady()) {
            // Unlike the check, this call runs on the caller's thread, and the restart flag goes
            // to the helper unchanged.
            mUpdateHelper.PerformAppUpdate(new PrasUpdateHelper.OnUpdateOperationListener() {
                @Override
                public void onUpdateOperationFinished(int operationResult) {
                    Log.d("PrasUpdate", "PerformUpdate result: " + String.valueOf(operationResult));

                    JniCommon.onPerformUpdateResponse(operationResult);
                }
            }, bRestartAfterUpdate);
        }
        else
        {
            Log.d("PrasUpdate", "Update SDK isnt ready");
            // Native code always gets a reply, RESULT_ERROR (service not ready) when there is no ready helper.
            JniCommon.onPerformUpdateResponse(PrasUpdateHelper.RESULT_ERROR);
        }
    }

    @Override
    public void PreloadAppUpdate()
    {
        if (mUpdateHelper != null && mUpdateHelper.IsReady()) {
            mUpdateHelper.PreloadAppUpdate(new PrasUpdateHelper.OnUpdateOperationListener() {
                @Override
                public void onUpdateOperationFinished(int operationResult) {
                    Log.d("PrasUpdate", "PreloadAppUpdate result: " + String.valueOf(operationResult));

                    JniCommon.onPreloadUpdateResponse(operationResult);
                }
            });
        }
        else
        {
            Log.d("PrasUpdate", "Update SDK isnt ready");
            // As in PerformUpdate, native code gets RESULT_ERROR rather than no reply.
            JniCommon.onPreloadUpdateResponse(PrasUpdateHelper.RESULT_ERROR);
        }
    }
}
