/*
 * Keeps a single, process-wide record of which store build the app is, read from the manifest
 * meta-data, and turns it into platform setup and into store-specific billing and update objects.
 * Get() creates the one instance lazily. Init(activity) must run before SetupPlatformType, which
 * uses the stored activity; until then the Is* queries return only defaults. GetBilling and
 * GetUpdate build a new object on every call, choosing its class from the market type.
 */
package com.tornevex.HouseOfFun.Targets;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.LogH;
import com.tornevex.HouseOfFun.PlayPhone;
import com.tornevex.HouseOfFun.SamsungInApp;

public class TargetsManager {

    /**
     * Created on the first Get() and never replaced.
     */
    private static TargetsManager s_targetManager = null;
    private String LOG_TAG = "TargetsManager";
    private Activity m_activity = null;

    enum eMarketType {
        eMT_GooglePlay,
        eMT_Amazon,
        eMT_Samsung,
        eMT_PrasVip,
        eMT_PrasRegular,
        eMT_Playphone
    }

    // App params
    private eMarketType m_marketType = eMarketType.eMT_GooglePlay;
    private boolean m_isProduction = false;
    private String m_fbAppId = "";
    private boolean m_isInstantApp = false;
    private boolean m_isTestApp = false;

    public static TargetsManager Get() {
        if (s_targetManager == null) {
            s_targetManager = new TargetsManager();
        }

        return s_targetManager;
    }

    public void Init(Activity activity) {
        m_activity = activity;

        try {
            // The meta-data comes from the application's manifest. If the bundle is null, the
            // first getBoolean throws NullPointerException, which the RuntimeException handler
            // catches, leaving the fields not yet set at their defaults.
            Bundle metaBundle = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData;

            m_isProduction = metaBundle.getBoolean("IS_PRODUCTION", false);

            // The flags are tested in a fixed order and the first true one wins: with both
            // IS_SAMSUNG and IS_PRAS_VIP true, the type is eMT_Samsung. A missing key reads as
            // false, so with no flag set the type stays eMT_GooglePlay.
            if (metaBundle.getBoolean("IS_GOOGLE_PLAY")) {
                m_marketType = eMarketType.eMT_GooglePlay;
            } else if (metaBundle.getBoolean("IS_AMAZONE")) {
                m_marketType = eMarketType.eMT_Amazon;
            } else if (metaBundle.getBoolean("IS_SAMSUNG")) {
                m_marketType = eMarketType.eMT_Samsung;
            } else if (metaBundle.getBoolean("IS_PRAS_VIP")) {
                m_marketType = eMarketType.eMT_PrasVip;
            } else if (metaBundle.getBoolean("IS_PRAS_REGULAR")) {
                m_marketType = eMarketType.eMT_PrasRegular;
            } else if (metaBundle.getBoolean("IS_PLAYPHONE")) {
                m_marketType = eMarketType.eMT_Playphone;
            }

            // These two flags are only ever switched on, so a later Init with the flag absent does
            // not clear an earlier true.
            if (metaBundle.getBoolean("IS_INSTANT_APP")) {
                m_isInstantApp = true;
            }

            if (metaBundle.getBoolean("IS_TEST_APP")) {
                m_isTestApp = true;
            }

            // Bundle.getString yields null when APP_ID is absent, so GetFacebookAppID can return
            // null after Init.
            m_fbAppId = metaBundle.getString("APP_ID");
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }

        // This also runs after either handler, so the log shows whatever values were parsed before
        // a failure.
        LogH.i(LOG_TAG, "Current platform type: " + m_marketType.toString());
        LogH.i(LOG_TAG, "IS_PRODUCTION: " + m_isProduction);
        LogH.i(LOG_TAG, "APP_ID: " + m_fbAppId);
    }

    public boolean IsInstantApp() {
        return m_isInstantApp;
    }

    public boolean IsProduction() {
        return m_isProduction;
    }

    public String GetFacebookAppID() {
        return m_fbAppId;
    }

    public eMarketType GetMarketType() {
        return m_marketType;
    }

    public boolean IsGooglePlay() {
        return (m_marketType == eMarketType.eMT_GooglePlay);
    }

    public boolean IsAmazon() {
        return (m_marketType == eMarketType.eMT_Amazon);
    }

    public boolean IsSamsung() {
        return (m_marketType == eMarketType.eMT_Samsung);
    }

    public boolean IsPlayphone() {
        return (m_marketType == eMarketType.eMT_Playphone);
    }

    public boolean IsPrasVip()
    {
        return (m_marketType == eMarketType.eMT_PrasVip);
    }

    public boolean IsPrasRegular()
    {
        return (m_marketType == eMarketType.eMT_PrasRegular);
    }

    public boolean IsTestApp() {
        return m_isTestApp;
    }

    /**
     * Both Pras types yield "android"; every other market type, including the default, yields
     * "google_dtc".
     */
    public String GetPrasPlatformString() {
        String String_Platform = "android";

        if( IsPrasVip() ) {
            String_Platform = "android";
        }
        else if( IsPrasRegular() ) {
            String_Platform = "android";
        }
        else
        {
            String_Platform = "google_dtc";
        }

        return String_Platform;
    }

    /**
     * Only three market types get native setup here; eMT_GooglePlay and eMT_Amazon builds call
     * nothing.
     */
    public void SetupPlatformType() {
        LogH.i(LOG_TAG, "SetupPlatformType");

        if (IsSamsung()) {
            JniCommon.nativeSetSamsungPlatform();
            SamsungInApp.GetSamsungInApp().Init(m_activity);
        }
        else if( IsPrasVip() || IsPrasRegular()){
            // The argument tells native code which Pras variant this is: true for VIP, false for
            // regular.
            JniCommon.nativeSetPrasPlatform(IsPrasVip());
        }
        else if (IsPlayphone()) {
            JniCommon.nativeSetPlayphonePlatform();
            PlayPhone.GetPlayPhone().Init(m_activity);
        }
    }

    /**
     * eMT_Samsung and eMT_Amazon fall through to the plain AndroidBillingBase, and eMT_Playphone
     * shares GooglePlayBilling.
     */
    public AndroidBillingBase GetBilling() {
        if( IsPrasVip() || IsPrasRegular() ) {
            return new PrasBilling();
        }else if( IsPlayphone() || IsGooglePlay()){
            return new GooglePlayBilling();
        }

        return new AndroidBillingBase();
    }

    /**
     * Ignores the market type and always returns a new PrasBilling.
     */
    public AndroidBillingBase GetPrasBilling()
    {
        return new PrasBilling();
    }

    /**
     * Uses the same condition as PrasUpdate.onStart, so a PrasUpdate is handed out only for the
     * builds in which it creates its helper.
     */
    public AndroidUpdateBase GetUpdate() {
        if( IsPrasVip() || IsPrasRegular() ) {
            return new PrasUpdate();
        }
        return new AndroidUpdateBase();
    }
}
