// Stand-in for the Pras update SDK (com.melravo.pras.sdk.update), the maker's own library, which
// no registry serves. There is no Pras store here to hold a newer build, so the service it stands
// for never has an update: a check answers "no update" with the version actually installed, and
// preload and perform fail with RESULT_ERROR because there is nothing to fetch or install.
package com.melravo.pras.sdk.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PrasUpdateSDK implements IPrasUpdateSDK {

    public interface ResponseHandler {
        void onResponse(Bundle bundle);
    }

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    public static final String APP_UPDATE_VERSION_NAME = "APP_UPDATE_VERSION_NAME";
    public static final String APP_UPDATE_VERSION_CODE = "APP_UPDATE_VERSION_CODE";

    /** The codes PrasUpdateHelper knows: 0 success, 6 error. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;

    private static final String TAG = "PrasUpdateSDK";

    private final Context mContext;
    private final String mEnvName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private PrasUpdateSDK(Context context, String envName) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mEnvName = envName;
    }

    public static IPrasUpdateSDK create(Context context, String envName) {
        Log.d(TAG, "create, environment: " + envName);
        return new PrasUpdateSDK(context, envName);
    }

    @Override
    public void checkAppUpdate(final ResponseHandler handler) {
        final Bundle bundle = new Bundle();
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // The newest build the service knows is the one installed.
            bundle.putInt(RESPONSE_CODE, RESULT_OK);
            bundle.putInt(UPDATE_AVAILABLE, 0);
            bundle.putString(APP_UPDATE_VERSION_NAME, info.versionName);
            bundle.putInt(APP_UPDATE_VERSION_CODE, (int) info.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkAppUpdate: own package not found: " + e.getMessage());
            bundle.putInt(RESPONSE_CODE, RESULT_ERROR);
            bundle.putInt(UPDATE_AVAILABLE, 0);
        }
        Log.d(TAG, "checkAppUpdate (" + mEnvName + "): no update available");
        answer(handler, bundle);
    }

    @Override
    public void preloadUpdate(final ResponseHandler handler) {
        Log.d(TAG, "preloadUpdate (" + mEnvName + "): no update to preload");
        answer(handler, codeBundle(RESULT_ERROR));
    }

    @Override
    public void performUpdate(final ResponseHandler handler, boolean force) {
        Log.d(TAG, "performUpdate (" + mEnvName + ", force=" + force + "): no update to install");
        answer(handler, codeBundle(RESULT_ERROR));
    }

    private static Bundle codeBundle(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, responseCode);
        return bundle;
    }

    /** Answers come later, on the main thread, as the service's reply would. */
    private void answer(final ResponseHandler handler, final Bundle bundle) {
        if (handler == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onResponse(bundle);
            }
        });
    }
}
