/*
 * Gets the install referrer once and keeps it. The constructor first checks the preferences file
 * for a saved referrer and, when one exists, puts it in HOFActivity.ConversionData without
 * contacting the service. Otherwise it connects, and the OK callback reads the referrer, sets
 * ConversionData and saves it, so later launches skip the query.
 */
package com.tornevex.HouseOfFun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.sentry.android.core.SentryLogcatAdapter;

public class HOFInstallReferrerListener implements InstallReferrerStateListener {
    protected static final String LOG_TAG = "HOFActivity";
    private InstallReferrerClient referrerClient;
    /**
     * Holds the saved referrer, or an empty string when none was stored yet.
     */
    private String savedRef = "";
    private SharedPreferences prefs = null;

    HOFInstallReferrerListener(Context context) {
        prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);


        savedRef = prefs.getString("HOF_SAVED_REFERRER_HOFInstallReferrerListener", "");
        // Only a non-empty saved value skips the query, so a referrer that came back as an empty
        // string is asked for again on the next launch.
        if(savedRef.length()>0)
        {
            HOFActivity.ConversionData = savedRef;
            return;
        }
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                Log.d(LOG_TAG, "InstallReferrer Response.OK");
                try {
                    // Only the referrer string is used below; the two timestamps are read but not
                    // stored.
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    String referrerUrl = response.getInstallReferrer();
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    long appInstallTime = response.getInstallBeginTimestampSeconds();

                    Log.d(LOG_TAG, "InstallReferrer " + referrerUrl);
                    HOFActivity.ConversionData = referrerUrl;

                    SharedPreferences.Editor peditor = prefs.edit();
                    peditor.putString("HOF_SAVED_REFERRER_HOFInstallReferrerListener", referrerUrl);
                    // commit() writes synchronously, so the referrer is saved before the
                    // connection is ended below.
                    peditor.commit();

                } catch (RemoteException e) {
                    SentryLogcatAdapter.e(LOG_TAG, ""+e.getMessage());
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // API not available on the current Play Store app.
                SentryLogcatAdapter.w(LOG_TAG, "InstallReferrer Response.SERVICE_UNAVAILABLE");
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // Connection could not be established.
                SentryLogcatAdapter.w(LOG_TAG, "InstallReferrer Response.FEATURE_NOT_SUPPORTED");
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                SentryLogcatAdapter.w(LOG_TAG, "InstallReferrer Response.DEVELOPER_ERROR");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                // InstallReferrerClient disconnected.
                SentryLogcatAdapter.w(LOG_TAG, "InstallReferrer Response.SERVICE_DISCONNECTED");
                break;
        }
        // All data is available in response, or none will come: the service is let go either way.
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        SentryLogcatAdapter.w(LOG_TAG, "InstallReferrer onInstallReferrerServiceDisconnected()");

    }
}
