package com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.appsflyer.AppsFlyerLib;
import com.tornevex.HouseOfFun.GameSurfaceView;
import com.tornevex.HouseOfFun.LogH;

/**
 * The manifest's application. Holds the app context, the main activity and the game surface for
 * code that has no context of its own (receivers, services, native callbacks).
 */
public class AnanasApplication extends Application
{
	private static final String TAG = "AnanasApplication";
	private static final String AF_DEV_KEY = "YOUR_AF_DEV_KEY";

	private static Context s_appContext = null;
	private static GameSurfaceView s_glSurfaceView = null;

	/**
	 * Null until HOFActivity.onCreate calls setActivity.
	 */
	public static Activity mainActivity = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		s_appContext = getApplicationContext();
		AppsFlyerLib.getInstance().init(AF_DEV_KEY, null, this);
	}

	/**
	 * Null before onCreate has run.
	 */
	public static Context getAnanasAppContext()
	{
		return s_appContext;
	}

	public static void setActivity(Activity activity)
	{
		mainActivity = activity;
	}

	public static void setGLSurfaceView(GameSurfaceView surfaceView)
	{
		s_glSurfaceView = surfaceView;
	}

	/**
	 * 1 when the active network is connected, 0 otherwise (also when there is no context yet).
	 */
	public static int CheckInternetConnection()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) s_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected())
				return 1;
		}
		catch (Exception e)
		{
			LogH.e(TAG, "CheckInternetConnection failed: " + e);
		}
		return 0;
	}
}
