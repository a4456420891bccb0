package com.tornevex.HouseOfFun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tornevex.HouseOfFun.Jni.JniCommon;

/**
 * Registered by HOFActivity for CONNECTIVITY_ACTION. Every connectivity change asks the engine to
 * check its connection again.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver
{
	private static final String TAG = "ConnectivityChange";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			return;
		// The sticky broadcast replayed at registration is the current state, not a change.
		if (isInitialStickyBroadcast())
			return;

		LogH.i(TAG, "connectivity changed, no connectivity: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		try
		{
			JniCommon.nativeCheckConnection();
		}
		catch (UnsatisfiedLinkError e)
		{
			LogH.e(TAG, "nativeCheckConnection unavailable: " + e.getMessage());
		}
	}
}
